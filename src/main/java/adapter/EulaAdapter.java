/*
 * Shows one row per licence agreement in a RecyclerView. setItems replaces the whole list and
 * redraws every row. Each row uses the platform's two-line layout: the first line holds the server
 * name and agreement key, and the second holds the agreement text rendered from HTML.
 */
package adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence agreements of the paired servers: one row per agreement, its server and key above its text.
 */
public class EulaAdapter extends RecyclerView.Adapter<EulaAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Starts empty, so the list shows no rows until setItems is called.
     */
    private List<EulaItem> items = new ArrayList<>();

    public EulaAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<EulaItem> items) {
        // Keeps the caller's list itself rather than a copy. If the caller changes that list
        // later, the rows only show it after another notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform's two-line item layout supplies the text1 and text2 views that ViewHolder
        // looks up.
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EulaItem item = items.get(position);
        // For example, server "Bank" with key "tos" shows as "Bank: tos".
        holder.title.setText(item.serverName + ": " + item.key);
        // the agreements come as HTML
        holder.text.setText(Html.fromHtml(item.text));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds one agreement: the key and server that make up the row's title, and the HTML body
     * shown beneath them.
     */
    public static class EulaItem {
        final String key;
        final String serverName;
        final String text;

        public EulaItem(String key, String serverName, String text) {
            this.key = key;
            this.serverName = serverName;
            this.text = text;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            text = itemView.findViewById(android.R.id.text2);
        }
    }
}
