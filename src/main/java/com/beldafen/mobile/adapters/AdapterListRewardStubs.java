/*
 * Binds a caller-owned list of RewardStub to RecyclerView rows: OriginalViewHolder finds the views
 * once, onBindViewHolder sets the texts and turns the claimed flag into a status word, and a row
 * tap goes to OnItemClickListener if one is set.
 */
package com.beldafen.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.model.RewardStub;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows RewardStub rows: the reward's name, the redeem date and whether the stub was claimed. The
 * row layout comes from the caller.
 */
public class AdapterListRewardStubs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list, not a copy; changes appear after notifying the adapter.
     */
    private List<RewardStub> items = new ArrayList<>();

    /**
     * Taps are ignored while this is null; a listener set later applies to rows already bound, as
     * it is read on each tap.
     */
    private OnItemClickListener mOnItemClickListener;
    private int layout_id;

    public interface OnItemClickListener {
        void onItemClick(View view, RewardStub obj, int position);
    }

    public AdapterListRewardStubs(Context context, List<RewardStub> items, int layout_id) {
        this.items = items;
        // The layout must contain name, date_redeemed, status and lyt_parent.
        this.layout_id = layout_id;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView date_redeemed;
        public TextView status;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            date_redeemed = (TextView) v.findViewById(R.id.date_redeemed);
            status = (TextView) v.findViewById(R.id.status);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every holder from onCreateViewHolder is an OriginalViewHolder, so this check passes for
        // them.
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            final RewardStub stub = items.get(position);

            viewHolder.name.setText(stub.name);
            // date_redeemed is shown exactly as stored, with no formatting here.
            viewHolder.date_redeemed.setText(stub.date_redeemed);
            // claimed is 1 or 0.
            viewHolder.status.setText(stub.claimed == 1 ? "CLAIMED" : "UNCLAIMED");

            viewHolder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stub is looked up by the position captured at bind time; any claimed
                    // value other than 1 shows as UNCLAIMED above.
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
