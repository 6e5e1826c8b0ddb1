/*
 * Shows one row per paired server's help page in a RecyclerView. Each row has the server name on
 * the first line and the page URL on the second. Tapping a row sends an ACTION_VIEW intent for
 * that URL, so whatever app handles the link opens it. setItems replaces the whole list and
 * redraws every row.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The help pages of the paired servers: one row per server; a tap opens its page in the browser.
 */
public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.ViewHolder> {

    private final Context context;
    private List<HelpItem> items = new ArrayList<>();

    public HelpAdapter(Context context) {
        // The context is used twice: to inflate rows and to start the view intent when a row is
        // tapped.
        this.context = context;
    }

    public void setItems(List<HelpItem> items) {
        // Stores the given list itself, not a copy. A later change to that list only shows after
        // another notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HelpItem item = items.get(position);
        holder.serverName.setText(item.serverName);
        holder.url.setText(item.url);
        // The listener is set again on every bind because holders are recycled. The lambda
        // captures this row's item, so a tap opens the URL of the row currently shown.
        holder.itemView.setOnClickListener(
                v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url))));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds one server's display name and the help URL that is both shown and opened.
     */
    public static class HelpItem {
        final String serverName;
        final String url;

        public HelpItem(String serverName, String url) {
            this.serverName = serverName;
            this.url = url;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView serverName;
        final TextView url;

        ViewHolder(View itemView) {
            super(itemView);
            serverName = itemView.findViewById(android.R.id.text1);
            url = itemView.findViewById(android.R.id.text2);
        }
    }
}
