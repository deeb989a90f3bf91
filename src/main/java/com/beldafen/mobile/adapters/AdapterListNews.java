/*
 * Binds a caller-owned list of News to RecyclerView rows: onCreateViewHolder inflates the caller's
 * layout into an OriginalViewHolder that looks up its views once, and onBindViewHolder fills them
 * and sets a row tap that goes to OnItemClickListener if one is set.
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
import com.beldafen.mobile.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows News articles with their picture, title, category and date. The row layout comes from the
 * caller.
 */
public class AdapterListNews extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself is kept, so edits to it appear once the adapter is notified.
     */
    private List<News> items = new ArrayList<>();

    /**
     * May stay null; taps are ignored until a listener is set, and one set later applies to rows
     * already bound.
     */
    private OnItemClickListener mOnItemClickListener;
    private int layout_id;

    public interface OnItemClickListener {
        void onItemClick(View view, News obj, int position);
    }

    public AdapterListNews(Context context, List<News> items, int layout_id) {
        this.items = items;
        // The layout must contain image, title, category, date and lyt_parent.
        this.layout_id = layout_id;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView category;
        public TextView date;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            title = (TextView) v.findViewById(R.id.title);
            category = (TextView) v.findViewById(R.id.category);
            date = (TextView) v.findViewById(R.id.date);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here; RecyclerView adds the row, while the parent supplies
        // the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            final News news = items.get(position);

            // All four views are reset on every bind so a recycled row shows nothing from its
            // previous article.
            viewHolder.image.setImageDrawable(news.image);
            viewHolder.title.setText(news.title);
            viewHolder.category.setText(news.category);
            viewHolder.date.setText(news.date);

            viewHolder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the one captured at bind time; the item is looked up again when
                    // tapped.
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
