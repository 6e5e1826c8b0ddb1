/*
 * Turns a PIV slot and the X.509 certificate read from it into three display strings: the slot's
 * string alias, a localised slot label built from that alias, and the subject's distinguished
 * name. Instances come only from the from factory, which needs Android resources to build the
 * label.
 */
package com.drateria.sdk.authenticator.certificate.securityKey;

import android.content.res.Resources;

import com.drateria.sdk.authenticator.piv.R;
import com.yubico.yubikit.piv.Slot;

import java.security.cert.X509Certificate;

/**
 * A certificate read from a PIV slot of a security key; its alias is the slot's string alias, so
 * Slot.fromStringAlias gives the slot back.
 */
public class SecurityKeyCertificate {

    private final String mAlias;
    private final String mAliasFriendlyName;
    private final String mCertificateName;

    private SecurityKeyCertificate(String alias, String aliasFriendlyName, String certificateName) {
        mAlias = alias;
        mAliasFriendlyName = aliasFriendlyName;
        mCertificateName = certificateName;
    }

    /**
     * getName returns the subject in RFC 2253 form, for example CN=User,O=Example. The label is
     * the drateria_certificate_slot_name resource, formatted with the alias as its argument.
     */
    public static SecurityKeyCertificate from(Resources resources, Slot slot, X509Certificate certificate) {
        return new SecurityKeyCertificate(
                slot.getStringAlias(),
                resources.getString(R.string.drateria_certificate_slot_name, slot.getStringAlias()),
                certificate.getSubjectX500Principal().getName()
        );
    }

    public String getAlias() {
        return mAlias;
    }

    public String getAliasFriendlyName() {
        return mAliasFriendlyName;
    }

    public String getCertificateName() {
        return mCertificateName;
    }
}
