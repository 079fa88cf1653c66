/*
 * Runs after a save request. On success it posts the fragment's address and edit flag to the
 * parent fragment manager under the "EditAddressBundle" key, then navigates up from the fragment.
 */
package app.address.ui;

import android.os.Bundle;

import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.userinfo.EditAddressFragment;

import app.net.Order;

import app.parser.ServerResponse;

import app.lorlavo.task.ServerAsyncTask;

public final class SaveAddressCallback implements ServerAsyncTask.ResultCallback {
	
	public final EditAddressFragment fragment;
	
	public SaveAddressCallback(EditAddressFragment fragment) {
		this.fragment = fragment;
	}
	
	
	@Override
	public final void onResult(boolean success, ServerResponse response) {
		// A failed request posts no result and leaves the fragment on screen.
		if (!success) return;
		
		final EditAddressFragment fragment = this.fragment;
		final Order address = fragment.address;
		final boolean isEdit = fragment.isEdit;
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("Address", address);
		bundle.putBoolean("IsEdit", isEdit);
		fragment.getParentFragmentManager().setFragmentResult("EditAddressBundle", bundle);
		
		NavigationActivity.navigateUpFromFragment(fragment);
	}
}
