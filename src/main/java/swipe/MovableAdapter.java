/*
 * Adapter with no items and no views. Its moveItem only sends a move notification, so a subclass
 * with data must reorder that data itself.
 */
package swipe;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class MovableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {return null;}
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
    @Override
    public int getItemCount() {return 0;}

    public void moveItem(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

}
