/*
 * Runs search-suggestion queries for an owner adapter on the filter thread and hands the cursor
 * back to it. The owner must be both a SuggestionsAdapter and a BaseCursorAdapter, because both
 * casts are made on it.
 */
package app.cursor;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

public final class CursorFilter extends Filter {
   public final CursorFilter.CursorOwner owner;

   public CursorFilter(CursorFilter.CursorOwner owner) {
      this.owner = owner;
   }

   @Override
   public final CharSequence convertResultToString(Object resultValue) {
      Cursor cursor = (Cursor)resultValue;
      return ((SuggestionsAdapter)this.owner).convertToString(cursor);
   }

   @Override
   public final FilterResults performFiltering(CharSequence constraint) {
      SuggestionsAdapter owner = (SuggestionsAdapter)this.owner;
      String string;
      // A null constraint is queried as the empty string.
      if(constraint == null) {
         string = "";
      } else {
         owner.getClass();
         string = constraint.toString();
      }

      View view = owner.p;
      Cursor cursor;
      // Visibility 0 is VISIBLE, so a hidden view or window gives a null cursor and no query runs.
      if(view.getVisibility() == 0 && view.getWindowVisibility() == 0) {
         try {
            Cursor cursor1 = owner.h(owner.q, string);
            cursor = cursor1;
            if(cursor1 != null) {
               // The count is read here on the filtering thread, before the results are published.
               cursor1.getCount();
               cursor = cursor1;
            }
         } catch (RuntimeException e) {
            // A failing query is reported as no results and the exception does not propagate.
            cursor = null;
         }
      } else {
         cursor = null;
      }

      FilterResults results = new FilterResults();
      if(cursor != null) {
         results.count = cursor.getCount();
         results.values = cursor;
      } else {
         results.count = 0;
         results.values = null;
      }

      return results;
   }

   @Override
   public final void publishResults(CharSequence constraint, FilterResults results) {
      CursorFilter.CursorOwner owner = this.owner;
      Cursor current = ((BaseCursorAdapter)owner).cursor;
      Object values = results.values;
      // A null result leaves the current cursor in place, and the same cursor is never set twice.
      if(values != null && values != current) {
         Cursor cursor = (Cursor)values;
         ((SuggestionsAdapter)owner).changeCursor(cursor);
      }
   }

   public interface CursorOwner {
   }
}
