package holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The "loading" footer row of a paged list; binding it asks for the next page.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
