/*
 * First step of the add-car flow: three tappable layouts each pick a vehicle type code, and the
 * parent AddCarFragment then moves to the next step.
 */
package app.addcar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.fragments.addCar.AddCarFragment;

public class CarTypeFragment extends Fragment implements View.OnClickListener {

    /**
     * Parent flow. It must be assigned before onCreateView, which hides its navigation boxes, and
     * before any tap, which calls advance.
     */
    public AddCarFragment addCarFragment;
    public int carType = 0;

    @Override
    public final void onClick(View v) {
        // Maps the tapped layout to a type code: motorcycle is 1, scooter is 0, and anything else,
        // here the car layout, is 2.
        switch (v.getId()) {
        case R.id.motorcycle:
            carType = 1;
            break;
        case R.id.scooter:
            carType = 0;
            break;
        default:
            carType = 2;
            break;
        }
        addCarFragment.advance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_car_type, container, false);

        LinearLayout car = (LinearLayout) v.findViewById(R.id.car);
        car.setOnClickListener(this);
        LinearLayout motorcycle = (LinearLayout) v.findViewById(R.id.motorcycle);
        motorcycle.setOnClickListener(this);
        LinearLayout scooter = (LinearLayout) v.findViewById(R.id.scooter);
        scooter.setOnClickListener(this);

        // Both navigation boxes are hidden because picking a type advances the flow by itself.
        addCarFragment.setNextBoxVisible(false);
        addCarFragment.setPrevBoxVisible(false);
        return v;
    }
}
