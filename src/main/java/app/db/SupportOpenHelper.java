/*
 * Describes how the database layer opens SQLite. A factory builds a helper from an
 * OpenHelperConfig that holds the context, file name, a versioned callback and a no-backup choice.
 * The helper then supplies the writable database and is closed when it is no longer needed.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;

import androidx.sqlite.db.SupportSQLiteDatabase;

public interface SupportOpenHelper extends Closeable {
   @Override
   void close();

   SupportSQLiteDatabase getWritableDatabase();

   String getDatabaseName();

   void setWriteAheadLoggingEnabled(boolean enabled);

   public abstract static class Callback {
      public final int version;

      public Callback(int version) {
         this.version = version;
      }

      public static void deleteDatabaseFile(String fileName) {
         // Skips the case-insensitive in-memory name and blank names, since neither has a file,
         // and ignores any failure during the delete.
         if(!fileName.equalsIgnoreCase(":memory:") && fileName.trim().length() != 0) {
            try {
               SQLiteDatabase.deleteDatabase(new File(fileName));
            } catch (Exception e) {
            }

         }
      }

      public abstract void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion);
   }

   public interface OpenHelperFactory {
      SupportOpenHelper create(SupportOpenHelper.OpenHelperConfig config);
   }

   public static final class OpenHelperConfig {
      public final Callback callback;
      public final Context context;
      public final boolean noBackupDirectory;
      public final String databaseName;

      public OpenHelperConfig(Context context, String databaseName, SupportOpenHelper.Callback callback, boolean noBackupDirectory) {
         this.context = context;
         this.databaseName = databaseName;
         this.callback = callback;
         this.noBackupDirectory = noBackupDirectory;
      }
   }
}
