/*
 * An ItemTouchHelper callback that lets items be reordered by dragging and never swiped.
 * getMovementFlags decides which items can be dragged and in which directions. onMove passes each
 * accepted drop to a MovableAdapter, and the dragging flag set in getMovementFlags and cleared in
 * clearView controls the half-transparent drag effect.
 */
package swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public final class ReorderCallback extends ItemTouchHelper.Callback {

    /**
     * When false, no item can be dragged and onMove refuses every move.
     */
    public boolean canMove = true;
    public boolean dragging = true;

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Once a drag ends, onChildDraw stops dimming until getMovementFlags sets the flag again;
        // alpha goes back to fully opaque.
        this.dragging = false;
        int position = viewHolder.getAdapterPosition();
        viewHolder.itemView.setAlpha(1.0f);
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        int position = viewHolder.getAdapterPosition() + 1;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        int count1 = adapter.getItemCount();
        int dragFlags;
        // The last item can never be dragged. With 5 items, adapter position 4 becomes 5, and 5 >
        // 5 is false.
        if (count1 > position && canMove) {
            this.dragging = true;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Lists move only vertically; grid and staggered grid layouts also allow left and
            // right.
            if (!(layoutManager instanceof GridLayoutManager)
                    && !(layoutManager instanceof StaggeredGridLayoutManager)) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
        } else {
            dragFlags = 0;
        }

        //Drag only, no swipe directions
        int movementFlags = makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, dragFlags);
        movementFlags |= makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
        return movementFlags;
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                        float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (!this.dragging) {
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            int position = viewHolder.getAdapterPosition();
            // Dims the item while it is being dragged; clearView restores it.
            viewHolder.itemView.setAlpha(0.5f);
        }
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                           RecyclerView.ViewHolder target) {

        //If we don't allow reordering, return
        if (!canMove) {
            return false;
        }

        //If the view types are different, then return
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        int sourcePosition = source.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();

        //Get the adapter. Must be a MovableAdapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Any other adapter type refuses the move, and the item returns to its slot.
        if (adapter instanceof MovableAdapter) {
            MovableAdapter movableAdapter = (MovableAdapter) adapter;
            movableAdapter.moveItem(sourcePosition, targetPosition);
            return true;
        }

        return false;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
