package com.beldafen.mobile.helper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.adapters.AdapterListSwipe;

/**
 * Lets rows be swiped left or right (no dragging). A swipe is handed to the list's current
 * adapter, so one helper keeps working when the list gets a new adapter.
 */
public class SwipeItemTouchHelper extends ItemTouchHelper.Callback {

    public interface TouchViewHolder {
        void onItemSelected();

        void onItemClear();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        ((AdapterListSwipe) viewHolder.getBindingAdapter()).onItemDismiss(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when the state goes back to idle; clearView handles that side.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((TouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((TouchViewHolder) viewHolder).onItemClear();
    }
}
