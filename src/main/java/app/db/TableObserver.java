/*
 * Listener tied to one table name, called with a program when that table is invalidated.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteProgram;

public interface TableObserver {
   String getTableName();

   void onInvalidated(SupportSQLiteProgram program);
}
