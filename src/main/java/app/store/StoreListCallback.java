/*
 * Connects a store list fragment to the filter dialog's search listener, keeping the fragment in a
 * final field.
 */
package app.store;

import com.lorrinor.fragments.store.StoreListFragment;

import app.dialog.StoreFilterDialog;

public final class StoreListCallback implements StoreFilterDialog.OnFilterSearchListener {
   public final StoreListFragment fragment;

   public StoreListCallback(StoreListFragment f) {
      fragment = f;
   }
}
