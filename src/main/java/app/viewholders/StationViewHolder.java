/*
 * Holds one station row: its name, the gas98, gas95, gas92 and diesel price texts, and the station
 * entry it shows. Callers set station and clickListener. A tap on the row reaches onClick through
 * a lambda registered in the constructor. The tap is forwarded only when both fields are set.
 */
package app.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;

import app.parser.StationPriceReader;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing station with 95, 92, 98 gas
 * and diesel.
 */
public final class StationViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    public final TextView dieselText;
    public final TextView gas98Text;
    public final TextView gas95Text;
    public final TextView gas92Text;
    public final TextView stationNameText;

    /**
     * Set by the caller when the row is filled; a tap before that is ignored.
     */
    public StationPriceReader.StationEntry station;

    public StationClickListener clickListener;

    public StationViewHolder(@NonNull final View view) {
        super(view);
        view.setOnClickListener(v -> onClick(v));

        this.stationNameText = view.findViewById(R.id.station_name);
        this.gas98Text = view.findViewById(R.id.gas98);
        this.gas95Text = view.findViewById(R.id.gas95);
        this.gas92Text = view.findViewById(R.id.gas92);
        this.dieselText = view.findViewById(R.id.diesel);
    }

    @Override
    public final void onClick(final View v) {
        final StationClickListener listener = this.clickListener;

        if (listener != null &&
                this.station != null) {
            listener.onStationClick(this.station);
        }
    }

    /**
     * Implemented by the list owner to react to a tapped station.
     */
    public interface StationClickListener {

        void onStationClick(@NonNull final StationPriceReader.StationEntry station);
    }
}
