/*
 * Runs after a delete request. On success it posts the fragment's address and edit flag under the
 * "EditAddressBundle" result key, marked with IsDelete, and then navigates up. On failure it does
 * nothing, so the editor stays open.
 */
package app.address.ui;

import android.os.Bundle;

import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.userinfo.EditAddressFragment;

import app.net.Order;

import app.parser.ServerResponse;

import app.lorlavo.task.ServerAsyncTask;

public final class DeleteAddressCallback implements ServerAsyncTask.ResultCallback {
	
	public final EditAddressFragment fragment;
	
	public DeleteAddressCallback(EditAddressFragment fragment) {
		this.fragment = fragment;
	}
	
	
	@Override
	public final void onResult(boolean success, ServerResponse response) {
		if (!success) return;
		
		final EditAddressFragment fragment = this.fragment;
		final Order address = fragment.address;
		final boolean isEdit = fragment.isEdit;
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("Address", address);
		bundle.putBoolean("IsEdit", isEdit);
		// This flag is the only key that differs from the bundle SaveAddressCallback posts.
		bundle.putBoolean("IsDelete", true);
		fragment.getParentFragmentManager().setFragmentResult("EditAddressBundle", bundle);
		
		NavigationActivity.navigateUpFromFragment(fragment);
	}
}
