/*
 * Binds a list of Messages to swipeable, expandable cards, using each message's category to choose
 * the icon, the field labels and which sections are visible, and its status to choose the badge
 * text and colour. Per-row UI state lives on the Messages objects themselves: expanded is flipped
 * by the row and arrow clicks, and swiped is set by onItemDismiss and cleared by the undo button.
 * Each change to these flags is followed by a rebind or an animation, so a recycled holder always
 * reflects the stored flags. Swiped messages are also tracked in items_swiped, which onItemDismiss
 * and the undo handler keep in step with the swiped flag.
 */
package com.beldafen.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.icu.text.NumberFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.helper.SwipeItemTouchHelper;
import com.beldafen.mobile.model.Messages;
import com.beldafen.mobile.utils.Tools;
import com.beldafen.mobile.utils.ViewAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * The list passed to the constructor is stored by reference, so the expanded and swiped flags set
 * here are written straight onto the caller's Messages objects.
 */
public class AdapterListSwipe extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Messages> items = new ArrayList<>();
    /**
     * Messages currently dismissed by swipe, in dismissal order. onItemDismiss appends and undo
     * removes the first equal entry, so dismissing the same row twice leaves one entry behind
     * after a single undo.
     */
    private List<Messages> items_swiped = new ArrayList<>();

    private Context ctx;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Messages obj, int position);
    }

    public AdapterListSwipe(Context context, List<Messages> items, int swipe_type) {
        this.items = items;
        ctx = context;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Implements the swipe helper's touch callbacks so the row turns grey while it is being
     * dragged and clears again when released.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder implements SwipeItemTouchHelper.TouchViewHolder {
        public ImageView image;
        public TextView image_status;
        public TextView category;
        public TextView lbl_model;
        public TextView model;
        public TextView lbl_dealer;
        public TextView dealer;
        public TextView lbl_job_type;
        public TextView job_type;
        public TextView lbl_vin;
        public TextView vin;
        public TextView scheduled_on;
        public TextView requested_on;
        public TextView status;
        public TextView part_numbers;

        public View lyt_parent;
        public View lyt_expand;
        public LinearLayout lyt_vin;
        public LinearLayout lyt_job_type;
        public LinearLayout lyt_scheduled_on;
        public LinearLayout lyt_remarks;
        public LinearLayout lyt_status;
        public ImageButton bt_expand;
        public Button bt_undo;

        public OriginalViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            image_status = (TextView) v.findViewById(R.id.status_image);
            category = (TextView) v.findViewById(R.id.category);
            lbl_model = (TextView) v.findViewById(R.id.lbl_model);
            model = (TextView) v.findViewById(R.id.model);
            lbl_dealer = (TextView) v.findViewById(R.id.lbl_dealer);
            dealer = (TextView) v.findViewById(R.id.dealer);

            lbl_job_type = (TextView) v.findViewById(R.id.lbl_job_type);
            lbl_model = (TextView) v.findViewById(R.id.lbl_model);
            job_type = (TextView) v.findViewById(R.id.job_type);
            lbl_vin = (TextView) v.findViewById(R.id.lbl_vin);
            vin = (TextView) v.findViewById(R.id.vin);
            scheduled_on = (TextView) v.findViewById(R.id.scheduled_on);
            requested_on = (TextView) v.findViewById(R.id.requested_on);
            status = (TextView) v.findViewById(R.id.status);
            part_numbers = (TextView) v.findViewById(R.id.part_numbers);

            lyt_vin = (LinearLayout) v.findViewById(R.id.lyt_vin);
            lyt_job_type = (LinearLayout) v.findViewById(R.id.lyt_job_type);
            lyt_scheduled_on = (LinearLayout) v.findViewById(R.id.lyt_scheduled_on);
            lyt_remarks = (LinearLayout) v.findViewById(R.id.lyt_remarks);
            lyt_status = (LinearLayout) v.findViewById(R.id.lyt_status);
            bt_expand = (ImageButton) v.findViewById(R.id.bt_expand);
            bt_undo = (Button) v.findViewById(R.id.bt_undo);

            lyt_parent = v.findViewById(R.id.lyt_parent);
            lyt_expand = v.findViewById(R.id.lyt_expand);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(ctx.getResources().getColor(R.color.grey_5));
        }

        @Override
        public void onItemClear() {
            // A fully transparent background removes the highlight.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so the layout's params are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_swipe, parent, false);
        vh = new OriginalViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever creates OriginalViewHolder, so this check always passes.
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            final Messages message = items.get(position);

            // Visibility is set explicitly in each branch because holders are reused from earlier
            // bindings of other categories. The labels, status row and date that only some
            // categories change are put back first.
            viewHolder.lbl_model.setText("Model:");
            viewHolder.lbl_dealer.setText("Dealer:");
            viewHolder.lyt_status.setVisibility(View.VISIBLE);
            viewHolder.scheduled_on.setText("");
            // category must be non-null because equals is called on it. A category matching no
            // branch leaves the icon, category text and section visibility from the holder's
            // previous binding.
            if (message.category.equals("testdrive")){
                viewHolder.category.setText("Test Drive");
                Drawable drawable = ctx.getResources().getDrawable(R.drawable.ic_drive_eta_black_24dp);
                viewHolder.image.setImageDrawable(drawable);
                viewHolder.lyt_job_type.setVisibility(View.GONE);
                viewHolder.lyt_vin.setVisibility(View.GONE);
                viewHolder.lyt_scheduled_on.setVisibility(View.VISIBLE);
                viewHolder.lyt_remarks.setVisibility(View.GONE);

                viewHolder.requested_on.setText(message.requested_on);
                viewHolder.model.setText(message.model);
                viewHolder.dealer.setText(message.dealer);
                if (message.scheduled_on != null){
                    viewHolder.scheduled_on.setText(message.scheduled_on);
                }
                viewHolder.status.setText(message.status);
            }else if(message.category.equals("service")){
                viewHolder.category.setText("Service");
                Drawable drawable = ctx.getResources().getDrawable(R.drawable.chery_nav_service);
                viewHolder.image.setImageDrawable(drawable);

                viewHolder.job_type.setText(message.job_type);
                viewHolder.vin.setText(message.vin);

                viewHolder.lyt_job_type.setVisibility(View.VISIBLE);
                viewHolder.lyt_vin.setVisibility(View.VISIBLE);
                viewHolder.lyt_scheduled_on.setVisibility(View.VISIBLE);
                viewHolder.lyt_remarks.setVisibility(View.GONE);

                viewHolder.requested_on.setText(message.requested_on);
                viewHolder.model.setText(message.model);
                viewHolder.dealer.setText(message.dealer);
                if (message.scheduled_on != null){
                    viewHolder.scheduled_on.setText(message.scheduled_on);
                }
                viewHolder.status.setText(message.status);
            }else if (message.category.equals("parts")){
                viewHolder.category.setText("Parts");
                Drawable drawable = ctx.getResources().getDrawable(R.drawable.engine);
                viewHolder.image.setImageDrawable(drawable);

                viewHolder.vin.setText(message.vin);
                viewHolder.part_numbers.setText(message.remarks);

                viewHolder.lyt_job_type.setVisibility(View.GONE);
                viewHolder.lyt_vin.setVisibility(View.VISIBLE);
                viewHolder.lyt_scheduled_on.setVisibility(View.GONE);
                viewHolder.lyt_remarks.setVisibility(View.VISIBLE);

                viewHolder.requested_on.setText(message.requested_on);
                viewHolder.model.setText(message.model);
                viewHolder.dealer.setText(message.dealer);
                if (message.scheduled_on != null){
                    viewHolder.scheduled_on.setText(message.scheduled_on);
                }
                viewHolder.status.setText(message.status);
            }else if (message.category.equals("rewards")) {
                viewHolder.category.setText("Rewards");
                viewHolder.requested_on.setText(message.rewards_date);
                Drawable drawable = ctx.getResources().getDrawable(R.drawable.rewardsnav);
                viewHolder.image.setImageDrawable(drawable);

                // The model row is reused for points. The integer formatter applies locale digit
                // grouping, so 12500 is shown as "12,500" in a US English locale.
                viewHolder.lbl_model.setText("Points:");
                NumberFormat formatter = NumberFormat.getIntegerInstance();
                viewHolder.model.setText(formatter.format(message.points_earned_spent));

                // A rewards status other than "earn" or "spent" leaves the "Dealer:" label reset
                // above and the dealer text from the previous binding.
                if (message.status.equals("earn")){
                    viewHolder.lbl_dealer.setText("Earned Thru:");
                    viewHolder.dealer.setText(message.earn_thru);
                }else if (message.status.equals("spent")){
                    viewHolder.lbl_dealer.setText("Spent On:");
                    viewHolder.dealer.setText(message.spent_in);
                }

                viewHolder.lyt_job_type.setVisibility(View.GONE);
                viewHolder.lyt_vin.setVisibility(View.GONE);
                viewHolder.lyt_scheduled_on.setVisibility(View.GONE);
                // Rewards is the only branch that hides the status row; the other categories rely
                // on the reset to VISIBLE before the branches.
                viewHolder.lyt_status.setVisibility(View.GONE);
                viewHolder.lyt_remarks.setVisibility(View.GONE);
            }

            // The status is upper-cased so the match ignores case: "done" gives a green DONE
            // badge, "dropped" a red one and the other listed states blue. status must be
            // non-null. Rewards statuses "earn" and "spent" reach the default case. Any other
            // unmatched status keeps the badge from the holder's previous binding.
            switch(message.status.toUpperCase()){
                case "RECEIVED":
                    viewHolder.image_status.setText(message.status.toUpperCase());
                    viewHolder.image_status.setBackgroundResource(R.color.blue_600);
                    break;
                case "PENDING":
                    viewHolder.image_status.setText(message.status.toUpperCase());
                    viewHolder.image_status.setBackgroundResource(R.color.blue_600);
                    break;
                case "DROPPED":
                    viewHolder.image_status.setText(message.status.toUpperCase());
                    viewHolder.image_status.setBackgroundResource(R.color.red_600);
                    break;
                case "PROCESSED":
                    viewHolder.image_status.setText(message.status.toUpperCase());
                    viewHolder.image_status.setBackgroundResource(R.color.blue_600);
                    break;
                case "SCHEDULED":
                    viewHolder.image_status.setText(message.status.toUpperCase());
                    viewHolder.image_status.setBackgroundResource(R.color.blue_600);
                    break;
                case "DONE":
                    viewHolder.image_status.setText(message.status.toUpperCase());
                    viewHolder.image_status.setBackgroundResource(R.color.green_600);
                    break;
                default:
                    if (message.category.equals("rewards")){
                        if (message.status.equals("earn")){
                            viewHolder.image_status.setText("EARNED");
                            viewHolder.image_status.setBackgroundResource(R.color.green_600);
                        }else
                        if (message.status.equals("spent")){
                            viewHolder.image_status.setText("SPENT");
                            viewHolder.image_status.setBackgroundResource(R.color.orange_600);
                        }
                    }
            }

            // Tapping anywhere on the card toggles the expanded section. The listener captures the
            // position of this binding and writes the new state back to that item, so a later
            // rebind shows the same state.
            viewHolder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The next state is the inverse of the stored flag: with expanded 0, show is
                    // true, the section animates open and the flag becomes 1.
                    items.get(position).expanded = toggleLayoutExpand((message.expanded == 1)? false:true, viewHolder.bt_expand, viewHolder.lyt_expand)? 1:0;
                }
            });

            // Undo reverses onItemDismiss: it clears the flag, drops the entry from items_swiped
            // and rebinds the row so lyt_parent becomes visible again.
            viewHolder.bt_undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    items.get(position).swiped = 0;
                    items_swiped.remove(items.get(position));
                    notifyItemChanged(position);
                }
            });

            // A swiped message keeps its slot and its count in getItemCount; only lyt_parent is
            // hidden.
            if (message.swiped == 1) {
                viewHolder.lyt_parent.setVisibility(View.GONE);
            } else {
                viewHolder.lyt_parent.setVisibility(View.VISIBLE);
            }

            // Same toggle as the card click, except that the clicked button itself is passed as
            // the arrow to rotate.
            viewHolder.bt_expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    items.get(position).expanded = toggleLayoutExpand((message.expanded == 1)? false:true, view, viewHolder.lyt_expand)? 1:0;
                }
            });

            // Restores the expanded section without animation so recycled holders match the stored
            // flag.
            if (message.expanded == 1) {
                viewHolder.lyt_expand.setVisibility(View.VISIBLE);
            }else{
                viewHolder.lyt_expand.setVisibility(View.GONE);
            }

            // The arrow is set from the stored flag through the three-argument toggleArrow, while
            // the click paths use the two-argument form.
            Tools.toggleArrow((message.expanded == 1)? true:false, viewHolder.bt_expand, false);
        }
    }

    /**
     * Marks a swiped row so its bind hides the content and shows bt_undo.
     */
    public void onItemDismiss(int position) {
        // position must be a valid index into items. The message stays in the list, so the adapter
        // size does not change; only the flag and the rebind hide it.
        items.get(position).swiped = 1;
        items_swiped.add(items.get(position));
        notifyItemChanged(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Animates the section open or closed and rotates the arrow, then returns show so callers can
     * store it as 1 or 0.
     */
    private boolean toggleLayoutExpand(boolean show, View view, View lyt_expand) {
        Tools.toggleArrow(show, view);
        if (show) {
            ViewAnimation.expand(lyt_expand);
        } else {
            ViewAnimation.collapse(lyt_expand);
        }
        return show;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
