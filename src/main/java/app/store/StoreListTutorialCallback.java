/*
 * When the tutorial finishes, writes the dealer tutorial flag as false into shared preferences.
 * Before that, it wipes those preferences if their stored MagicCode differs from the expected
 * value.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrinor.fragments.store.StoreListFragment;

import tutorial.BaseTutorialView;

public final class StoreListTutorialCallback implements BaseTutorialView.Callback {
   public final StoreListFragment fragment;

   public StoreListTutorialCallback(StoreListFragment f) {
      fragment = f;
   }

   @Override
   public final void onTutorialComplete() {
      int dest = StoreListFragment.DEFAULT_VALUE;
      Context context = fragment.context;

      SharedPreferences preferences = null;
      SharedPreferences.Editor resetEditor = null;
      // Without a context, nothing is read or written.
      if (context == null) {
         preferences = null;
         resetEditor = null;
      } else {
         preferences = context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
         int magicCode = preferences.getInt("MagicCode", 0);
         // A mismatch clears every key and stores the expected code, and apply saves that change
         // asynchronously.
         if (magicCode != 20151110) {
            resetEditor = preferences.edit();
            resetEditor.clear();
            resetEditor.putInt("MagicCode", 20151110);
            resetEditor.apply();
         }
      }

      SharedPreferences.Editor edit = null;
      if (preferences != null) {
         // Reuses the reset editor if one was created, and otherwise opens a new editor.
         if (resetEditor == null) {
            edit = preferences.edit();
         } else {
            edit = resetEditor;
         }
         resetEditor = edit;
      }

      if (edit != null) {
         edit.putBoolean("CarDealerTutorial", Boolean.FALSE.booleanValue());
      }

      if (resetEditor != null) {
         // commit writes synchronously, unlike the apply call above.
         resetEditor.commit();
      }
   }
}
