/*
 * Final screen of the add-car flow: it shows a type image and an OK button, and tapping OK
 * navigates up out of the flow through NavigationActivity.
 */
package app.addcar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.addCar.AddCarFragment;

public class CarSuccessFragment extends Fragment implements View.OnClickListener {

    public ImageView typeImage;

    public AddCarFragment addCarFragment;

    @Override
    public final void onClick(View v) {
        // Done, quit the fragment
        NavigationActivity.navigateUpFromFragment(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_car_successed, container, false);
        // Only looked up here; this class sets no picture on it.
        typeImage = (ImageView) v.findViewById(R.id.type_image);
        Button ok = (Button) v.findViewById(R.id.ok);
        ok.setOnClickListener(this);

        return v;
    }
}
