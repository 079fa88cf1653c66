package holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;

/**
 * The single text row a list shows when it has nothing to show.
 */
public class NoStoreViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public NoStoreViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.text);
    }
}
