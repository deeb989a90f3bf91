/*
 * Binds a list of Units to rows inflated from a layout id the caller chooses, filling the model,
 * sub-model and VIN text and choosing a side image from the model text. Clicks on a row are passed
 * to the optional listener together with the clicked item and its position.
 */
package com.beldafen.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.model.Units;

import java.util.ArrayList;
import java.util.List;

public class AdapterListUnits extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Units> items = new ArrayList<>();

    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Any layout given here must contain the image, model, sub_model, vin and lyt_parent ids,
     * because the view holder looks each of them up.
     */
    private int layout_id;

    public interface OnItemClickListener {
        void onItemClick(View view, Units obj, int position);
    }

    public AdapterListUnits(Context context, List<Units> items, int layout_id) {
        this.items = items;
        ctx = context;
        this.layout_id = layout_id;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView model;
        public TextView sub_model;
        public TextView vin;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            model = (TextView) v.findViewById(R.id.model);
            sub_model = (TextView) v.findViewById(R.id.sub_model);
            vin = (TextView) v.findViewById(R.id.vin);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);
        vh = new OriginalViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            final Units units = items.get(position);

            viewHolder.model.setText(units.model);
            viewHolder.sub_model.setText(units.sub_model);
            viewHolder.vin.setText(units.vin);

            Drawable drawable = null;
            // The model is trimmed and upper-cased before each substring check, so case and
            // surrounding spaces don't affect the match. Checks run in order and the first match
            // wins. A model that matches none falls back to the same drawable as the last check.
            // model must be non-null.
            if (units.model.trim().toUpperCase().contains("TIGGO 2")){
                drawable = ctx.getResources().getDrawable(R.drawable.tiggo2_side);
            }else if (units.model.trim().toUpperCase().contains("TIGGO 5X")){
                drawable = ctx.getResources().getDrawable(R.drawable.tiggo5x_side);
            }else if (units.model.trim().toUpperCase().contains("TIGGO 7")){
                drawable = ctx.getResources().getDrawable(R.drawable.tiggo7_side);
            }else if (units.model.trim().toUpperCase().contains("TIGGO 8")){
                drawable = ctx.getResources().getDrawable(R.drawable.tiggo8_side);
            }else{
                drawable = ctx.getResources().getDrawable(R.drawable.tiggo8_side);
            }

            viewHolder.image.setImageDrawable(drawable);

            viewHolder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored until setOnItemClickListener is called. The position is
                    // the one captured when this row was bound.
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
