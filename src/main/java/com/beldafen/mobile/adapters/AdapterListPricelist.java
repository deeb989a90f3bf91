/*
 * Binds a caller-owned list of Pricelist entries to RecyclerView rows: each row's views are found
 * once in OriginalViewHolder, filled with text and two formatted amounts on bind, and a row tap is
 * passed to OnItemClickListener when one is set.
 */
package com.beldafen.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.model.Pricelist;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Pricelist entries: the model group, the description, the price (SRP) and the DP. The row
 * layout comes from the caller.
 */
public class AdapterListPricelist extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as the caller's list, so later edits show after the adapter is notified.
     */
    private List<Pricelist> items = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    /**
     * Resource id of the row layout, inflated for every new holder.
     */
    private int layout_id;

    public interface OnItemClickListener {
        void onItemClick(View view, Pricelist obj, int position);
    }

    public AdapterListPricelist(Context context, List<Pricelist> items, int layout_id) {
        this.items = items;
        // The layout must contain group, details, price, dp and lyt_parent.
        this.layout_id = layout_id;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        // Taps are ignored while this listener is null.
        this.mOnItemClickListener = mItemClickListener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView group;
        public TextView details;
        public TextView price;
        public TextView dp;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            group = (TextView) v.findViewById(R.id.group);
            details = (TextView) v.findViewById(R.id.details);
            price = (TextView) v.findViewById(R.id.price);
            dp = (TextView) v.findViewById(R.id.dp);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView attaches the row itself, hence attachToRoot is false.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Always true for holders made by onCreateViewHolder here.
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            final Pricelist pricelist = items.get(position);

            viewHolder.group.setText(pricelist.group);
            viewHolder.details.setText(pricelist.details);
            // Grouped with two decimals, e.g. 1234567.5 shows as "SRP 1,234,567.50".
            viewHolder.price.setText("SRP " + String.format("%,.2f", pricelist.price));
            // Same format as the price; String.format uses the device's default locale, so the
            // grouping and decimal marks follow it.
            viewHolder.dp.setText("DP " + String.format("%,.2f", pricelist.dp));

            viewHolder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the entry at the position captured when the row was bound.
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
