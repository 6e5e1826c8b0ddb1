/*
 * Shows the context items of a biometric authentication as a RecyclerView list, one row per item
 * with a title and a value text.
 */
package com.drateria.mobilesdk.view.ui.custom.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drateria.mobilesdk.presenter.impl.AuthenticateBiometricsPresenter;
import com.drateria.sdk.orchestrator.R;

import java.util.List;

public class RecyclerViewContextItemAdapter extends RecyclerView.Adapter<RecyclerViewContextItemAdapter.ViewHolder> {
    /**
     * Held by reference as given; getItemCount reads its size on every call.
     */
    private final List<AuthenticateBiometricsPresenter.AuthenticationContextItem> mItems;

    public RecyclerViewContextItemAdapter(List<AuthenticateBiometricsPresenter.AuthenticationContextItem> items) {
        mItems = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_context, parent, false);
        return new ViewHolder(view);
    }

    // one row per context item: what it is and its value
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AuthenticateBiometricsPresenter.AuthenticationContextItem item = mItems.get(position);
        holder.title.setText(item.getTitle());
        holder.value.setText(item.getValue());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the two text views once per row view, so binding only has to set text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView value;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.context_item_title);
            value = itemView.findViewById(R.id.context_item_value);
        }
    }
}
