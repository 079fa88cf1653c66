/*
 * Gathers a row of three InfoBox widgets from the item layout into an array, so callers can fill
 * them by index.
 */
package app.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.widget.InfoBox;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing info boxes.
 */
public final class InfoBoxViewHolder extends RecyclerView.ViewHolder {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Always three entries, in layout order infobox_1 to infobox_3, so only indexes 0 to 2 are
     * valid.
     */
    public final InfoBox[] infoBoxes;

    public InfoBoxViewHolder(@NonNull final View view) {
        super(view);

        this.infoBoxes = new InfoBox[3];
        this.infoBoxes[0] = view.findViewById(R.id.infobox_1);
        this.infoBoxes[1] = view.findViewById(R.id.infobox_2);
        this.infoBoxes[2] = view.findViewById(R.id.infobox_3);
    }
}
