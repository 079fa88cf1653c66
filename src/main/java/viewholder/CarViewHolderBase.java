/*
 * Base holder for a row of the car list. The constructor finds the views and registers the holder
 * as the row's click listener. bind stores the car and fills in the logo, nickname and plate,
 * leaving the status view untouched. Subclasses supply onClick, working from the stored car and
 * fragment.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;

import app.config.ComponentIcons;

/**
 * One row of a "my cars" list (list_item_mycar): brand logo, nickname, plate and a status label.
 * Subclasses decide what a tap does.
 */
public abstract class CarViewHolderBase extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final Fragment fragment;
    public final ImageView iconView;
    public final TextView nicknameView;
    public final TextView plateView;
    public final TextView statusView;
    public CarPropertyObject car;

    public CarViewHolderBase(View itemView, Fragment fragment) {
        super(itemView);
        this.fragment = fragment;
        iconView = itemView.findViewById(R.id.icon);
        nicknameView = itemView.findViewById(R.id.nickname);
        plateView = itemView.findViewById(R.id.plate);
        statusView = itemView.findViewById(R.id.status);
        itemView.setOnClickListener(this);
    }

    public void bind(CarPropertyObject car) {
        this.car = car;
        // A car without carInfo passes a null brand to getBrandLogo instead of failing on the
        // lookup.
        iconView.setImageResource(ComponentIcons.getBrandLogo(car.carInfo == null ? null : car.carInfo.brand));
        nicknameView.setText(car.nickname);
        plateView.setText(car.plate);
    }
}
