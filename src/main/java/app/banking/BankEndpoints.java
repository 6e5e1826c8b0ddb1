/*
 * Builds the URLs for the demo bank's web login and mobile REST endpoints. create reads the
 * "demo-bank-url" entry from the account's system settings once, and each getter adds a fixed path
 * to that base. If the entry is missing or empty, only a warning is logged and baseUrl stays null.
 */
package app.banking;

import android.net.Uri;

import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;

import java.util.Map;

public class BankEndpoints {
    private String baseUrl;
    public String contentType = "application/json";

    private BankEndpoints(DrateRiaAccount account) {
        Map<String, String> systemSettings = account.getSystemSettings();
        readBankUrl(systemSettings);
    }

    private void readBankUrl(Map<String, String> systemSettings) {
        // A null settings map is handled the same way as a missing key.
        String bankUrl = systemSettings == null ? "" : systemSettings.get("demo-bank-url");

        if (bankUrl == null || bankUrl.isEmpty()) {
            Timber.w("Environment id is empty");
        } else {
            this.baseUrl = bankUrl;
        }
    }

    public static BankEndpoints create(DrateRiaAccount account) {
        return new BankEndpoints(account);
    }

    public static String getBankCode() {
        return "BANKDEMO";
    }

    public String getLoginUrl() {
        // Concatenates the parsed Uri through its toString, while the other getters parse the full
        // string.
        return Uri.parse(getBaseUrl()) + "/OLBDemoServer/web/views/login.jsp";
    }

    public String getAuthenticateUrl() {
        return Uri.parse(getBaseUrl() + "/rest/Mobile/authenticate").toString();
    }

    public String getVerifyUrl() {
        return Uri.parse(getBaseUrl() + "/rest/Mobile/verify").toString();
    }

    public String getTransferUrl() {
        return Uri.parse(getBaseUrl() + "/rest/Mobile/transfer").toString();
    }

    public String getAccountInfoUrl() {
        // Returns the joined string without going through Uri.
        return getBaseUrl() + "/rest/Mobile/getAccountInfo";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

}
