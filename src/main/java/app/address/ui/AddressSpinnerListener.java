/*
 * Reacts to a choice in the fragment's upper-level region spinner by rebuilding its city spinner.
 * A "please select" entry is always first, followed by the cities of the chosen region. The city
 * spinner is disabled while that placeholder is chosen.
 */
package app.address.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lorrinor.R;
import com.lorrinor.fragments.userinfo.EditAddressFragment;

import java.util.ArrayList;

public final class AddressSpinnerListener implements AdapterView.OnItemSelectedListener {
	
	public final EditAddressFragment fragment;
	
	public AddressSpinnerListener(EditAddressFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		final EditAddressFragment fragment = this.fragment;
		final Context context = fragment.getContext();
		// A detached fragment has no context, so no adapter can be built and the city spinner is
		// left as it was.
		if (context == null) return;
		final String[] citiesName;
		if (position == 0) {
			citiesName = new String[] {fragment.getString(R.string.please_select)};
			fragment.citySpinner.setEnabled(false);
		} else {
			// Index 0 is the placeholder, so the region list is offset by one; for example,
			// position 3 reads cities.get(2).
			final ArrayList<String> cities = fragment.regions.cities.get(position - 1);
			citiesName = new String[cities.size() + 1];
			citiesName[0] = fragment.getString(R.string.please_select);
			
			int k = 1;
			for (String city : cities) citiesName[k++] = city;
			fragment.citySpinner.setEnabled(true);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item_right, citiesName);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fragment.citySpinner.setAdapter(adapter);
		// Restore the saved city selection only once.
		if (fragment.enabled) {
			// Cleared before the saved index is applied, so later region changes rebuild the list
			// without jumping back to the saved city.
			fragment.enabled = false;
			fragment.citySpinner.setSelection(fragment.address.status);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {}
}
