/*
 * Shows a list of color strings as circular swatches in a RecyclerView and tracks one selected
 * position, marked by a second overlay view on that row. Tapping a row moves the selection,
 * rebinds the old and new rows, and reports the position to the registered ItemClickListener.
 * Without a listener, taps change nothing. getItem reads the color at a position and also accepts
 * -1, meaning no selection.
 */
package com.drateria.mobilesdk.view.ui.custom.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drateria.sdk.orchestrator.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.List;

public class RecyclerViewColorAdapter extends RecyclerView.Adapter<RecyclerViewColorAdapter.ViewHolder> {
	private List<String> mViewColors = Collections.emptyList();
	/**
	 * Index of the marked row; the constructor replaces the default of 0.
	 */
	private int selectedPos = 0;

	private LayoutInflater mInflater;

	private ItemClickListener mClickListener;

	// data is passed into the constructor
	public RecyclerViewColorAdapter(Context context, List<String> colors, int selectedPosition) {
		this.mInflater = LayoutInflater.from(context);
		mViewColors = colors;
		selectedPos = selectedPosition;
	}

	// inflates the row layout from xml when needed
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.recyclerview_item_color, parent, false);
		return new ViewHolder(view);
	}

	// binds the color and the selection marker to the views in each row
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		String color = mViewColors.get(position);
		holder.civ_selected.setVisibility(selectedPos == position ? View.VISIBLE : View.GONE);
		// Each entry must be a string that Color.parseColor accepts, such as "#FF0000", otherwise
		// binding this row throws.
		holder.civ_color.setImageDrawable(new ColorDrawable(Color.parseColor(color)));
	}

	// total number of rows
	@Override
	public int getItemCount() {
		return mViewColors.size();
	}

	public String getItem(int position) {
		// -1 stands for no selection and returns an empty string instead of indexing the list.
		if (position == -1) return "";
		else
			return mViewColors.get(position);
	}

	// stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public CircleImageView civ_color;
		public CircleImageView civ_selected;

		public ViewHolder(View itemView) {
			super(itemView);
			civ_color = itemView.findViewById(R.id.civ_color);
			civ_selected = itemView.findViewById(R.id.civ_selected);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns -1 while the row is being removed or a layout is pending,
			// so such taps are ignored.
			if (this.getAdapterPosition() == -1) return;
			if (mClickListener != null) {
				// The old row is notified before selectedPos changes so its marker is hidden; for
				// example, going from 0 to tapping row 3 rebinds rows 0 and 3.
				notifyItemChanged(selectedPos);
				selectedPos = this.getAdapterPosition();
				notifyItemChanged(selectedPos);
				mClickListener.onProfileColorItemClick(view, this.getAdapterPosition());
			}
		}
	}

	// allows clicks events to be caught
	public void setClickListener(ItemClickListener itemClickListener) {
		// Selection only moves on tap once a listener has been set here.
		this.mClickListener = itemClickListener;
	}

	// implemented to respond to click events
	public interface ItemClickListener {
		void onProfileColorItemClick(View view, int position);
	}

}
