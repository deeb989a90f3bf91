/*
 * Binds a caller-owned list of RewardItem to RecyclerView rows: OriginalViewHolder finds the views
 * once, onBindViewHolder sets the picture, texts and a points label, and a tap on a row goes to
 * OnItemClickListener if one is set.
 */
package com.beldafen.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.model.RewardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows RewardItem rows with their picture, name, description and the points they cost. The row
 * layout comes from the caller.
 */
public class AdapterListRewardItems extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is used directly; edits to it show after the adapter is notified.
     */
    private List<RewardItem> items = new ArrayList<>();

    /**
     * Null until set; taps are dropped until then, and the listener is read at tap time.
     */
    private OnItemClickListener mOnItemClickListener;
    private int layout_id;

    public interface OnItemClickListener {
        void onItemClick(View view, RewardItem obj, int position);
    }

    public AdapterListRewardItems(Context context, List<RewardItem> items, int layout_id) {
        this.items = items;
        // The layout must contain image, name, description, points and lyt_parent.
        this.layout_id = layout_id;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView description;
        public TextView points;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            name = (TextView) v.findViewById(R.id.name);
            description = (TextView) v.findViewById(R.id.description);
            points = (TextView) v.findViewById(R.id.points);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView adds the row; the parent gives the layout
        // params.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            final RewardItem item = items.get(position);

            // Each bind sets every view so recycled rows drop the previous item's content.
            viewHolder.image.setImageDrawable(item.image);
            viewHolder.name.setText(item.name);
            viewHolder.description.setText(item.description);
            // The count is joined as is with a fixed suffix, e.g. 500 becomes "500 Points".
            viewHolder.points.setText(item.points_required + " Points");

            viewHolder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time to fetch the item from items.
                    if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(view, items.get(position), position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
