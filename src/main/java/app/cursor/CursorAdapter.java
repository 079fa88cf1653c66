/*
 * Abstract base cursor adapter that stores the construction flags in two fields and gets a layout
 * inflater from the given context.
 */
package app.cursor;

import android.content.Context;
import android.view.LayoutInflater;

public abstract class CursorAdapter extends BaseCursorAdapter {
   public final int flags;
   public final int initialFlags;
   public final LayoutInflater inflater;

   @Deprecated
   public CursorAdapter(Context context, int flags) {
      super(context);
      this.flags = flags;
      this.initialFlags = flags;
      // The cast assumes the context returns a LayoutInflater for this service name.
      this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
   }
}
