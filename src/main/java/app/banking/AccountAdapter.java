/*
 * Supplies the rows of an Android list of bank accounts. Each row shows the account's name, its
 * balance in whole dollars and its number, with a background chosen by position. setAccounts
 * replaces the backing list and asks the list to redraw, and getCount, getItem and getView then
 * read from that list. Rows are reused through a ViewHolder kept in each row's tag, so the child
 * views are looked up only once for each inflated row.
 */
package app.banking;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drateria.authenticator.R;
import com.drateria.banking.model.data.domain.AccountInfo;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts empty so that getCount returns 0 until setAccounts is called.
     */
    private List<AccountInfo> accounts;

    public AccountAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
        accounts = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, not a copy, and then triggers a redraw; a null list is not
     * guarded against.
     */
    public void setAccounts(List<AccountInfo> users) {
        this.accounts = users;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        // A null rowView means there is no recycled row, so a new one is inflated with attach set
        // to false, which means the parent only supplies layout params.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_banking_account, parent, false);
            holder = new ViewHolder();
            holder.nameView = rowView.findViewById(R.id.tv_accountName);
            holder.balanceView = rowView.findViewById(R.id.tv_accountBalance);
            holder.numberView = rowView.findViewById(R.id.tv_accountNumber);
            holder.container = rowView.findViewById(R.id.account_item_container);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // A reused row starts from blank text before it is filled again.
        clearViews(holder);

        AccountInfo currentAccount = accounts.get(position);

        holder.nameView.setText(currentAccount.getName());
        // Balance shown in whole US dollars
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        // With zero fraction digits, 1234 prints as "$1,234".
        format.setMaximumFractionDigits(0);
        // Keeps only the digits before the first "."; if the balance string has no ".", the whole
        // string is kept. "1234.56" becomes "1234", so cents are cut off, not
        // rounded.
        String balance = currentAccount.getBalance();
        int dotIndex = balance.indexOf(".");
        String balanceBeforeDot = dotIndex < 0 ? balance : balance.substring(0, dotIndex);
        // For example, "1234.56" becomes "1234" and then "$1,234". A string that is not numeric
        // makes BigDecimal throw NumberFormatException.
        holder.balanceView.setText(format.format(new BigDecimal(balanceBeforeDot)));

        holder.numberView.setText(currentAccount.getNumber());

        // Only positions 0 to 2 set a background. A recycled row at a later position keeps the
        // background it already had.
        switch (position) {
            case 0:
                holder.container.setBackgroundResource(R.drawable.background_banking_account_dark_blue);
                break;
            case 1:
                holder.container.setBackgroundResource(R.drawable.background_banking_account_light_blue);
                break;
            case 2:
                holder.container.setBackgroundResource(R.drawable.background_banking_account_blue);
                break;
        }

        return rowView;
    }

    private void clearViews(ViewHolder holder) {
        holder.nameView.setText("");
        holder.balanceView.setText("");
        holder.numberView.setText("");
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public AccountInfo getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever setAccounts changes the order.
        return position;
    }

    private static class ViewHolder {
        private TextView nameView;
        private TextView balanceView;
        private TextView numberView;
        private View container;
    }
}
