/*
 * Binds a caller-owned list of Dealers to RecyclerView rows and turns taps into callbacks.
 * onCreateViewHolder inflates the caller's layout into an OriginalViewHolder, which finds each
 * view once; onBindViewHolder fills the texts and picture and wires four click targets. A tap on
 * the row goes to OnItemClickListener, while call, chat and info go to OnControlsClickListener;
 * either listener may be left unset, and its taps are then ignored.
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
import com.beldafen.mobile.model.Dealers;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Dealers cards with call, chat and info controls. The row layout comes from the caller.
 */
public class AdapterListDealers extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so changes to it show once the adapter is
     * notified.
     */
    private List<Dealers> items = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    /**
     * Null until setOnControlsClickListener is called; each control reads it at tap time, so a
     * listener set after binding still applies.
     */
    private OnControlsClickListener mOnControlsClickListener;
    private int layout_id;

    public interface OnItemClickListener {
        void onItemClick(View view, Dealers obj, int position);
    }

    public interface OnControlsClickListener {
        void onCallClick(String mobile_number);

        void onChatClick(String mobile_number);

        void onInfoClick(Dealers d);
    }

    public AdapterListDealers(Context context, List<Dealers> items, int layout_id) {
        this.items = items;
        // The layout must contain image, name, address, contact, bt_call, bt_chat, bt_info and
        // lyt_parent.
        this.layout_id = layout_id;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnControlsClickListener(final OnControlsClickListener mControlsClickListener) {
        this.mOnControlsClickListener = mControlsClickListener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView address;
        public TextView contact;
        public View bt_call;
        public View bt_chat;
        public View bt_info;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            name = (TextView) v.findViewById(R.id.name);
            address = (TextView) v.findViewById(R.id.address);
            contact = (TextView) v.findViewById(R.id.contact);
            bt_call = v.findViewById(R.id.bt_call);
            bt_chat = v.findViewById(R.id.bt_chat);
            bt_info = v.findViewById(R.id.bt_info);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's size params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // OriginalViewHolder is the only holder type created here, so this check passes for every
        // holder from this adapter.
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            final Dealers dealer = items.get(position);

            // Every field is set on each bind, since a recycled row still shows the previous
            // dealer until overwritten.
            viewHolder.image.setImageDrawable(dealer.image);
            viewHolder.name.setText(dealer.name);
            viewHolder.address.setText(dealer.address);
            viewHolder.contact.setText(dealer.contact);

            viewHolder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row reports the dealer at the position captured when it was bound,
                    // looked up in items when tapped.
                    if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(view, items.get(position), position);
                }
            });

            // Call and chat both use the dealer's mobile number, as the details screen does.
            viewHolder.bt_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnControlsClickListener != null) mOnControlsClickListener.onCallClick(dealer.contact);
                }
            });

            viewHolder.bt_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnControlsClickListener != null) mOnControlsClickListener.onChatClick(dealer.contact);
                }
            });

            viewHolder.bt_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Info passes the whole Dealers object captured at bind time, not just its
                    // number.
                    if (mOnControlsClickListener != null) mOnControlsClickListener.onInfoClick(dealer);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
