package app.db;

import sqlite.Program;

/**
 * getTableName names the table whose invalidation is reported through onInvalidated.
 */
public interface TableObserver {
   String getTableName();

   void onInvalidated(Program program);
}
