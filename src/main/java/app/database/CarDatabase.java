/*
 * Keeps a vehicle-tracking app's local SQLite store: a catalogue of vehicle models, the user's
 * vehicles, dated forms per vehicle with their attachments, components and fuel rows, plus sync
 * tokens, notifications, messages and events. The helper builds the schema on first open and
 * brings older files up to version 7. Callers must call open() first, because the query and write
 * methods all work through the shared db field. Writes insert or update the CarForm row first and
 * then key its child rows by the form's local No, while deletes remove child rows before the forms
 * they hang off. Batch deletes, inserts, updates and saves each run in one transaction that is
 * discarded when any step throws, and reads map cursor columns by position through readForm,
 * readCarProperty and readComponent.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import app.account.FuelEntry;
import app.account.ItemGroup;
import app.account.ServiceReminder;
import app.account.SimpleItem;
import app.model.CarProperty;
import app.model.CarItem;
import app.model.CarStatus;
import app.model.DetailedItem;
import app.model.Point3D;

import common.Inventory;

/**
 * SQLiteOpenHelper subclass. Implementing AutoCloseable lets a caller use it in
 * try-with-resources, where close() shuts both the shared handle and the helper.
 */
public final class CarDatabase extends SQLiteOpenHelper implements AutoCloseable {

    /**
     * Stored in the database file. When an existing file carries a lower number, opening it runs
     * onUpgrade with that number as oldVersion. A new file runs onCreate, which already builds the
     * version-7 tables.
     */
    private static final int DB_VERSION = 7;

    /**
     * Used by deleteForms and upsertForms to find the external pictures directory that holds each
     * attachment's uuid.jpeg and uuid_small.jpeg files.
     */
    public final Context context;

    public CarDatabase(Context context) {
        // With a null cursor factory, queries return the default SQLiteCursor.
        super(context, "iknow99_v2.db", null, DB_VERSION);

        this.context = context;
    }

    /**
     * Set by open() and read directly by the methods below, so using them before open(), or after
     * close(), fails. onCreate and onUpgrade use their own parameter instead, because they run
     * while getWritableDatabase is still opening the file.
     */
    public SQLiteDatabase db = null;

    public void open() {
        // The first call creates or upgrades the file, and that is when onCreate or onUpgrade
        // runs.
        db = getWritableDatabase();
    }

    /**
     * Creates all tables and indexes in one transaction, so a failure in any statement leaves none
     * of them committed.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Key/value table. The primary key on Key allows only one Value per key.
            db.execSQL("CREATE TABLE IF NOT EXISTS System(Key TEXT PRIMARY KEY NOT NULL," +
                                                         "Value TEXT" +
                                                         ")");

            // Vehicle model catalogue keyed by Id. saveCarInfos replaces rows by Id, and the
            // property reads inner-join this table through CarProperty.CarInfoId, so a property
            // without a matching CarInfo row is not returned.
            db.execSQL("CREATE TABLE IF NOT EXISTS CarInfo(Id INTEGER PRIMARY KEY NOT NULL ," +
                    "Etag TEXT NOT NULL," +
                    "Brand TEXT NOT NULL," +
                    "Model TEXT NOT NULL," +
                    "Variant TEXT NOT NULL," +
                    "Type INTEGER NOT NULL," +
                    "Fuel INTEGER NOT NULL," +
                    "Year INTEGER NOT NULL," +
                    "Displacement REAL DEFAULT 0," +
                    "FuelCapacity REAL DEFAULT 0," +
                    "Horsepower REAL DEFAULT 0," +
                    "AvgRating REAL DEFAULT 0," +
                    "Locale TEXT DEFAULT 0," +
                    "Comment TEXT)");

            // One row per vehicle, keyed by Id. FuelCurve holds the Arrays.toString text that
            // readCarProperty parses. Remove and Dirty hold 0 or 1, and the three queries that
            // build property objects filter on Remove=0.
            db.execSQL("CREATE TABLE IF NOT EXISTS CarProperty(" +
                    "Id BIGINT PRIMARY KEY NOT NULL," +
                    "CarInfoId INTEGER," +
                    "Etag TEXT NOT NULL," +
                    "Owner  BOOLEAN DEFAULT TRUE," +
                    "Permission  INTEGER NOT NULL DEFAULT 0," +
                    "Flag  INTEGER NOT NULL DEFAULT 0," +
                    "Plate  TEXT NOT NULL," +
                    "Nickname  TEXT," +
                    "Status  INTEGER," +
                    "Odometer  INTEGER NOT NULL DEFAULT 0," +
                    "OdometerOffset  INTEGER NOT NULL DEFAULT 0," +
                    "ReserveFuelPCT  INTEGER NOT NULL DEFAULT 0," +
                    "AlertFuelPCT  INTEGER NOT NULL DEFAULT 0," +
                    "FuelCapacity  REAL NOT NULL DEFAULT 0," +
                    "FuelCurve  TEXT NOT NULL," +
                    "RegisterDate  DATE," +
                    "PurchaseDate  DATE," +
                    "InspExpireDate DATE," +
                    "IdNumber TEXT," +
                    "Birthday TEXT," +
                    "InsuranceCompany TEXT," +
                    "InsuranceExpireDate DATE," +
                    "ShareFlag INTEGER NOT NULL DEFAULT 0," +
                    "Remove BOOLEAN DEFAULT FALSE,"+
                    "Dirty BOOLEAN DEFAULT FALSE" +
                    ")");


            // Has a local autoincrement No separate from the server Id. deletePropertyData is the
            // only method here that touches this table.
            db.execSQL("CREATE TABLE IF NOT EXISTS CarRecord(" +
                    "No INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    "Id BIGINT," +
                    "CarPropertyId BIGINT ," +
                    "Etag TEXT," +
                    "Date TEXT NOT NULL," +
                    "Content  TEXT," +
                    "Remove BOOLEAN DEFAULT FALSE,"+
                    "Dirty BOOLEAN DEFAULT FALSE," +
                    "FOREIGN KEY (CarPropertyId) REFERENCES CarProperty(Id)"+
                    ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS CarRecordIxDate " +
                    "ON CarRecord(Date)");


            db.execSQL("CREATE TABLE IF NOT EXISTS CarFormSyncToken(" +
                    "CarPropertyId BIGINT PRIMARY KEY NOT NULL," +
                    "Token TEXT," +
                    "FOREIGN KEY (CarPropertyId) REFERENCES CarProperty(Id)" +
                    ")");

            // Each form gets a local autoincrement No, which every child table stores as
            // CarFormNo, and a separate server Id. Type decides the child rows: type 1 has
            // CarComponent rows and type 2 has one CarFuel row, as insertForms and createForm use
            // it.
            db.execSQL("CREATE TABLE IF NOT EXISTS CarForm(" +
                    "No INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    "Id BIGINT NOT NULL DEFAULT 0," +
                    "CarPropertyId BIGINT," +
                    "Etag TEXT," +
                    "Date TEXT NOT NULL," +
                    "CreateTime TEXT," +
                    "UpdateTime TEXT," +
                    "Odometer INTEGER NOT NULL DEFAULT 0," +
                    "Amount REAL NOT NULL DEFAULT 0," +
                    "Type INTEGER NOT NULL DEFAULT 0," +
                    "Payment INTEGER NOT NULL DEFAULT 0," +
                    "Title TEXT NOT NULL," +
                    "Comment TEXT," +
                    "Location TEXT," +
                    "LastModifiedUser TEXT," +
                    "Remove BOOLEAN DEFAULT 0,"+
                    "Dirty BOOLEAN DEFAULT 0," +
                    "FOREIGN KEY (CarPropertyId) REFERENCES CarProperty(Id)" +
                    ")");


            // Attachment metadata per form. UNIQUE(UUID,CarFormNo) lets a uuid appear under
            // several forms but only once per form, and AccessTime defaults to the insert time.
            db.execSQL("CREATE TABLE IF NOT EXISTS CarFormAttachment(" +
                    "UUID TEXT NOT NULL,"+
                    "CarFormNo INTEGER NOT NULL," +
                    "Size BIGINT NOT NULL DEFAULT 0," +
                    "Title TEXT," +
                    "MimeType TEXT," +
                    "Uploaded BOOLEAN DEFAULT 0," +
                    "StatusCode INTEGER DEFAULT 0," +
                    "AccessTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "FOREIGN KEY (CarFormNo) REFERENCES CarForm(No)," +
                    "UNIQUE(UUID,CarFormNo)"+
                    ")");

            // Components of a type-1 form, one row per UUID. Rows whose Property is nonzero feed
            // getComponents.
            db.execSQL("CREATE TABLE IF NOT EXISTS CarComponent(" +
                    "UUID TEXT NOT NULL PRIMARY KEY," +
                    "CarFormNo INTEGER NOT NULL," +
                    "Name TEXT NOT NULL," +
                    "Specification TEXT," +
                    "Comment TEXT," +
                    "Qty REAL NOT NULL DEFAULT 0," +
                    "UnitPrice REAL NOT NULL DEFAULT 0," +
                    "Property INTEGER  NOT NULL DEFAULT 0," +
                    "ValidDistance INTEGER  NOT NULL DEFAULT 0," +
                    "LifeTime INTEGER  NOT NULL DEFAULT 0," +
                    "FOREIGN KEY (CarFormNo) REFERENCES CarForm(No)"+
                    ")");
            db.execSQL("CREATE INDEX CarComponentIxCarFormNoUUID "+
                    "ON CarComponent(CarFormNo,UUID)");

            // Fuel details of a type-2 form. NextCarFuelUUID holds another fuel row's UUID or
            // NULL, and getFuelByNextUuid, findLinkedFuel and getAverageEconomy all read it.
            db.execSQL("CREATE TABLE IF NOT EXISTS CarFuel(" +
                    "UUID TEXT PRIMARY KEY NOT NULL,"+
                    "CarFormNo INTEGER NOT NULL," +
                    "FuelType TEXT," +
                    "Sop INTEGER NOT NULL DEFAULT 0," +
                    "Eop INTEGER NOT NULL DEFAULT 0," +
                    "Quantity REAL NOT NULL DEFAULT 0," +
                    "UnitPrice REAL NOT NULL DEFAULT 0 ," +
                    "AvgCost REAL NOT NULL DEFAULT 0 ," +
                    "Distance INTEGER NOT NULL DEFAULT 0 ," +
                    "Consumption REAL NOT NULL DEFAULT 0 ," +
                    "Economy REAL NOT NULL DEFAULT 0 ," +
                    "NextCarFuelUUID TEXT DEFAULT NULL," +
                    "FOREIGN KEY (CarFormNo) REFERENCES CarForm(No)," +
                    "UNIQUE(UUID)"+
                    ")");
            db.execSQL("CREATE INDEX CarFuelIxUUID "+
                    "ON CarFuel(UUID)");

            db.execSQL("CREATE TABLE IF NOT EXISTS Notification(Id BIGINT PRIMARY KEY NOT NULL," +
                    "Language TEXT NOT NULL," +
                    "IsPublic BOOLEAN DEFAULT 0," +
                    "IsRead BOOLEAN DEFAULT 0," +
                    "Time TIMESTAMP NOT NULL," +
                    "Title TEXT NOT NULL," +
                    "Content TEXT NOT NULL," +
                    "Etag TEXT NOT NULL" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS MessageMemberInfo(" +
                    "UUID TEXT NOT NULL PRIMARY KEY,"+
                    "Nickname TEXT," +
                    "UpdateTime TIMESTAMP," +
                    "CreateTime TIMESTAMP," +
                    "Avatar TEXT," +
                    "UnreadCount INTEGER DEFAULT 0," +
                    "Type INTEGER DEFAULT 0," +
                    "Status INTEGER DEFAULT 0," +
                    "LastMessage TEXT" +
                    ")");

            // Messages have a local autoincrement No and a server Id that defaults to 0;
            // ReceiverUUID and Content are required.
            db.execSQL("CREATE TABLE IF NOT EXISTS Message(" +
                    "No INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    "Id BIGINT DEFAULT 0," +
                    "SenderUUID TEXT,"+
                    "ReceiverUUID TEXT NOT NULL,"+
                    "Type INTEGER DEFAULT 0," +
                    "ReadCount INTEGER DEFAULT 0,"+
                    "IsRemove BOOLEAN DEFAULT FALSE,"+
                    "Time TIMESTAMP," +
                    "Scheme INTEGER DEFAULT 0," +
                    "Content TEXT NOT NULL," +
                    "Etag TEXT" +
                    ")");

            // Group membership pairs with no primary key, so the same pair can be stored twice.
            db.execSQL("CREATE TABLE IF NOT EXISTS MessageGroupMember(" +
                    "GroupUUID TEXT NOT NULL,"+
                    "MemberUUID TEXT NOT NULL,"+
                    "FOREIGN KEY (MemberUUID) REFERENCES MessageMemberInfo(UUID)" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS EventInfo(" +
                    "UId TEXT PRIMARY KEY NOT NULL,"+
                    "CreateTime TIMESTAMP NOT NULL,"+
                    "UpdateTime TIMESTAMP NOT NULL,"+
                    "ExpireTime TIMESTAMP,"+
                    "Type TEXT NOT NULL,"+
                    "PartnerId INTERGER DEFAULT 0,"+
                    "Status INTERGER DEFAULT 0,"+
                    "Payload TEXT NOT NULL"+
                    ")");

            // Reached only when every statement above ran. endTransaction in the finally block
            // then commits; otherwise it rolls back.
            db.setTransactionSuccessful();
        }catch (Exception ex){
            // The exception is printed and not rethrown, so onCreate returns normally even when
            // the schema was not created.
            ex.printStackTrace();
            ex.getMessage();
        }finally {
            db.endTransaction();
        }

    }

    /**
     * Only oldVersion is read. Example: a version-3 file creates the notification and message
     * tables, then drops and recreates the message tables in case 4, creates EventInfo in case 5,
     * adds four CarProperty columns in case 6 and stops at the break. No transaction is opened
     * here, and a failing statement throws out of the method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version falls through into the steps of every later version
        switch (oldVersion) {
            // The steps run from the matching case down to version 6, so an older database
            // receives every later change in order.
            case 1:
                // Version-1 files lack the System table.
                db.execSQL("CREATE TABLE IF NOT EXISTS System(Key TEXT PRIMARY KEY NOT NULL," +
                        "Value TEXT" +
                        ")");
            case 2:
                // Version 2 gains the attachment table, with the same layout onCreate uses.
                db.execSQL("CREATE TABLE IF NOT EXISTS CarFormAttachment(" +
                        "UUID TEXT NOT NULL,"+
                        "CarFormNo INTEGER NOT NULL," +
                        "Size BIGINT NOT NULL DEFAULT 0," +
                        "Title TEXT," +
                        "MimeType TEXT," +
                        "Uploaded BOOLEAN DEFAULT 0," +
                        "StatusCode INTEGER DEFAULT 0," +
                        "AccessTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                        "FOREIGN KEY (CarFormNo) REFERENCES CarForm(No)," +
                        "UNIQUE(UUID,CarFormNo)"+
                        ")");
            case 3:
                // Version 3 gains the notification and message tables. For files at version 3 or
                // lower, case 4 then drops and recreates the three message tables.
                db.execSQL("CREATE TABLE IF NOT EXISTS Notification(Id BIGINT PRIMARY KEY NOT NULL," +
                        "Language TEXT NOT NULL," +
                        "IsPublic BOOLEAN DEFAULT 0," +
                        "IsRead BOOLEAN DEFAULT 0," +
                        "Time TIMESTAMP NOT NULL," +
                        "Title TEXT NOT NULL," +
                        "Content TEXT NOT NULL," +
                        "Etag TEXT NOT NULL" +
                        ")");

                db.execSQL("CREATE TABLE IF NOT EXISTS MessageMemberInfo(" +
                        "UUID TEXT NOT NULL PRIMARY KEY,"+
                        "Nickname TEXT," +
                        "UpdateTime TIMESTAMP," +
                        "CreateTime TIMESTAMP," +
                        "Avatar TEXT," +
                        "UnreadCount INTEGER DEFAULT 0," +
                        "Type INTEGER DEFAULT 0," +
                        "Status INTEGER DEFAULT 0," +
                        "LastMessage TEXT" +
                        ")");

                db.execSQL("CREATE TABLE IF NOT EXISTS Message(" +
                        "No INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "Id BIGINT DEFAULT 0," +
                        "SenderUUID TEXT,"+
                        "ReceiverUUID TEXT NOT NULL,"+
                        "Type INTEGER DEFAULT 0," +
                        "ReadCount INTEGER DEFAULT 0,"+
                        "IsRemove BOOLEAN DEFAULT FALSE,"+
                        "Time TIMESTAMP," +
                        "Scheme INTEGER DEFAULT 0," +
                        "Content TEXT NOT NULL," +
                        "Etag TEXT" +
                        ")");

                db.execSQL("CREATE TABLE IF NOT EXISTS MessageGroupMember(" +
                        "GroupUUID TEXT NOT NULL,"+
                        "MemberUUID TEXT NOT NULL,"+
                        "FOREIGN KEY (MemberUUID) REFERENCES MessageMemberInfo(UUID)" +
                        ")");

            case 4:
                // Dropping discards every stored message, member and group row. The tables are
                // then recreated with the onCreate layout.
                db.execSQL("DROP TABLE IF EXISTS Message");
                db.execSQL("DROP TABLE IF EXISTS MessageMemberInfo");
                db.execSQL("DROP TABLE IF EXISTS MessageGroupMember");

                db.execSQL("CREATE TABLE IF NOT EXISTS MessageMemberInfo(" +
                        "UUID TEXT NOT NULL PRIMARY KEY,"+
                        "Nickname TEXT," +
                        "UpdateTime TIMESTAMP," +
                        "CreateTime TIMESTAMP," +
                        "Avatar TEXT," +
                        "UnreadCount INTEGER DEFAULT 0," +
                        "Type INTEGER DEFAULT 0," +
                        "Status INTEGER DEFAULT 0," +
                        "LastMessage TEXT" +
                        ")");

                db.execSQL("CREATE TABLE IF NOT EXISTS Message(" +
                        "No INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "Id BIGINT DEFAULT 0," +
                        "SenderUUID TEXT,"+
                        "ReceiverUUID TEXT NOT NULL,"+
                        "Type INTEGER DEFAULT 0," +
                        "ReadCount INTEGER DEFAULT 0,"+
                        "IsRemove BOOLEAN DEFAULT FALSE,"+
                        "Time TIMESTAMP," +
                        "Scheme INTEGER DEFAULT 0," +
                        "Content TEXT NOT NULL," +
                        "Etag TEXT" +
                        ")");

                db.execSQL("CREATE TABLE IF NOT EXISTS MessageGroupMember(" +
                        "GroupUUID TEXT NOT NULL,"+
                        "MemberUUID TEXT NOT NULL,"+
                        "FOREIGN KEY (MemberUUID) REFERENCES MessageMemberInfo(UUID)" +
                        ")");

            case 5:
                // Version 5 gains EventInfo.
                db.execSQL("CREATE TABLE IF NOT EXISTS EventInfo(" +
                        "UId TEXT PRIMARY KEY NOT NULL,"+
                        "CreateTime TIMESTAMP NOT NULL,"+
                        "UpdateTime TIMESTAMP NOT NULL,"+
                        "ExpireTime TIMESTAMP,"+
                        "Type TEXT NOT NULL,"+
                        "PartnerId INTERGER DEFAULT 0,"+
                        "Status INTERGER DEFAULT 0,"+
                        "Payload TEXT NOT NULL"+
                    ")");
            case 6:
                // ALTER TABLE ADD fails when the column already exists, so these four statements
                // must only reach files whose CarProperty table was created before version 7.
                db.execSQL("ALTER TABLE CarProperty ADD InspExpireDate DATE");
                db.execSQL("ALTER TABLE CarProperty ADD IdNumber TEXT");
                db.execSQL("ALTER TABLE CarProperty ADD Birthday DATE");
                db.execSQL("ALTER TABLE CarProperty ADD InsuranceCompany TEXT");

                break;
            case 7:
                break;
        }
    }

    /**
     * Removes the forms whose server Id is in ids, together with their attachment images and their
     * attachment, component and fuel rows, in one transaction. Child rows are deleted before
     * CarForm because each child DELETE finds its rows through CarForm.Id; removing CarForm first
     * would leave them unreachable. Image files are deleted before any row and are not restored if
     * the transaction later rolls back. An empty list deletes nothing and commits an empty
     * transaction.
     */
    public void deleteForms(ArrayList<Long> ids) {
        // Attachment images are stored here as uuid_small.jpeg and uuid.jpeg. getExternalFilesDir
        // can return null when external storage is unavailable.
        File fileDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        SQLiteStatement sth;
        db.beginTransaction();
        try {
            Cursor c;

            for(Long id : ids) {
                // Finds the attachment uuids through the form's local No by matching CarForm.Id to
                // the server id. One cursor is opened and closed per id.
                c = db.rawQuery("SELECT uuid FROM CarFormAttachment WHERE EXISTS(" +
                        "SELECT CarFormNo FROM CarForm " +
                        "WHERE CarForm.No=CarFormAttachment.CarFormNo AND CarForm.Id=?)", new String[]{String.valueOf(id)});
                while (c.moveToNext()) {
                    String uuid = c.getString(0);
                    // Both image sizes are removed. File.delete returns false for a missing file,
                    // and that result is ignored.
                    File file = new File(fileDir, uuid + "_small.jpeg");
                    file.delete();
                    file = new File(fileDir, uuid + ".jpeg");
                    file.delete();
                }
                c.close();
            }

            // Compiled once and rebound for each id.
            sth=db.compileStatement("DELETE FROM CarFormAttachment WHERE EXISTS( " +
                    "SELECT CarFormNo FROM CarForm " +
                    "WHERE CarForm.No=CarFormAttachment.CarFormNo AND CarForm.Id=?)");
            for(Long id : ids) {
                sth.bindLong(1, id);

                sth.execute();
                // clearBindings resets the parameter before the next id is bound.
                sth.clearBindings();
            }
            sth.close();

            sth=db.compileStatement("DELETE FROM CarComponent WHERE EXISTS( " +
                    "SELECT CarFormNo FROM CarForm " +
                    "WHERE CarForm.No=CarComponent.CarFormNo AND CarForm.Id=?)");
            for(Long id : ids) {
                sth.bindLong(1, id);
                sth.execute();
                sth.clearBindings();
            }
            sth.close();

            sth=db.compileStatement("DELETE FROM CarFuel WHERE EXISTS( " +
                    "SELECT CarFormNo FROM CarForm " +
                    "WHERE CarForm.No=CarFuel.CarFormNo AND CarForm.Id=?)");
            for(Long id : ids) {
                sth.bindLong(1, id);
                sth.execute();
                sth.clearBindings();
            }
            sth.close();

            // Forms go last, after the three child deletes above have used them to find their
            // rows.
            sth=db.compileStatement("DELETE FROM CarForm WHERE Id=?");
            for(Long id : ids) {
                sth.bindLong(1, id);
                sth.execute();
                sth.clearBindings();
            }
            sth.close();


            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // The exception is swallowed, so the caller gets no signal. Because
            // setTransactionSuccessful was skipped, every delete in the batch is rolled back, but
            // image files already removed stay gone.
            ex.getMessage();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes everything stored for one vehicle in this order: attachment images in fileDir;
     * attachment, fuel and component rows found through CarForm.CarPropertyId; the forms, sync
     * token and records; and last the CarProperty row. The same child-before-parent order as in
     * deleteForms applies. Any failure rolls back all row deletes, while image files stay deleted.
     */
    public void deletePropertyData(long carPropertyId, File fileDir) {
        db.beginTransaction();
        try {
            // CarPropertyId is unqualified, but only CarForm has that column, so it filters on the
            // form's vehicle.
            Cursor c=db.rawQuery("SELECT uuid FROM CarFormAttachment WHERE EXISTS(" +
                    "SELECT CarFormNo FROM CarForm " +
                    "WHERE CarForm.No=CarFormAttachment.CarFormNo AND CarPropertyId=?)", new String[]{String.valueOf(carPropertyId)});
            while (c.moveToNext()) {
                String uuid = c.getString(0);
                File file = new File(fileDir, uuid + "_small.jpeg");
                file.delete();
                file = new File(fileDir, uuid + ".jpeg");
                file.delete();
            }
            c.close();

            db.execSQL("DELETE FROM CarFormAttachment WHERE EXISTS(" +
                    "SELECT CarFormNo FROM CarForm " +
                    "WHERE CarForm.No=CarFormAttachment.CarFormNo AND CarPropertyId=?)", new Object[]{carPropertyId});

            db.execSQL("DELETE FROM CarFuel WHERE EXISTS(" +
                    "SELECT CarFormNo FROM CarForm " +
                    "WHERE CarForm.No=CarFuel.CarFormNo AND CarPropertyId=?)", new Object[]{carPropertyId});

            db.execSQL("DELETE FROM CarComponent WHERE EXISTS(" +
                    "SELECT CarFormNo FROM CarForm " +
                    "WHERE CarForm.No=CarComponent.CarFormNo AND CarPropertyId=?)", new Object[]{carPropertyId});

            // Forms are removed only after the three child deletes, whose EXISTS subqueries need
            // them.
            db.execSQL("DELETE FROM CarForm WHERE CarPropertyId=?", new Object[]{carPropertyId});
            db.execSQL("DELETE FROM CarFormSyncToken WHERE CarPropertyId=?", new Object[]{carPropertyId});
            db.execSQL("DELETE FROM CarRecord WHERE CarPropertyId=?", new Object[]{carPropertyId});
            // The vehicle row goes last, after the forms, token and records that reference its Id.
            db.execSQL("DELETE FROM CarProperty WHERE Id=?", new Object[]{carPropertyId});

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Closes the shared handle and then the helper. Calling it when open() never ran throws
     * NullPointerException on db.
     */
    @Override
    public void close() {
        db.close();
        super.close();
    }

    /**
     * Inserts new forms and their child rows in one transaction. Each CarForm insert returns the
     * new local No, which is stored in item.kind. That No is then used as CarFormNo for the form's
     * attachments, and for its rows in the later component and fuel passes, so those passes must
     * run after the form loop. Level-1 forms get component rows, level-2 forms get a fuel row, and
     * other levels get only a form row and attachments. Any exception rolls back the whole batch
     * without telling the caller.
     */
    public void insertForms(ArrayList<CarStatus> forms) {
        SQLiteStatement sth=null;
        SQLiteStatement itemSth=null;

        // Level-1 forms are held here for the component pass, which runs once every form has its
        // No.
        ArrayList<ItemGroup> storages = new ArrayList<>();
        // Level-2 forms are held here for the fuel pass.
        ArrayList<FuelEntry> cars = new ArrayList<>();

        db.beginTransaction();
        try {
            // Binding order: startTime to Id, endTime to CarPropertyId, place to Etag, memo to
            // CreateTime, title to UpdateTime, timestamp to Date, score to Odometer, distance to
            // Amount, level to Type, count to Payment, label to Title, category to Comment, owner
            // to Location, location to LastModifiedUser, reminderEnabled to Remove, notifyEnabled
            // to Dirty.
            sth = db.compileStatement("INSERT INTO CarForm(Id,CarPropertyId,Etag,CreateTime,UpdateTime,Date," +
                       "Odometer,Amount,Type," +
                       "Payment,Title,Comment," +
                       "Location,LastModifiedUser,Remove,Dirty) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            itemSth =db.compileStatement("INSERT INTO CarFormAttachment(CarFormNo,UUID,Size,MimeType,Title,Uploaded,StatusCode) VALUES(?,?,?,?,?,?,?)");

            for (CarStatus item : forms) {
                // A level-2 form without a name hits continue before the CarForm insert. It is
                // left out entirely, with no form, attachment or fuel row.
                switch (item.level) {
                    case 1:
                        // The casts here and below throw ClassCastException when the level and the
                        // object's type disagree, which rolls back the whole batch.
                        storages.add((ItemGroup)item);
                        break;
                    case 2:
                        FuelEntry car = (FuelEntry) item;
                        if (car.name == null)
                            continue;
                        cars.add(car);
                        break;
                }

                sth.bindLong(1, item.startTime);
                sth.bindLong(2, item.endTime);
                if(item.place==null)
                    sth.bindNull(3);
                else
                    sth.bindString(3, item.place);
                if(item.memo==null)
                    sth.bindNull(4);
                else
                    sth.bindString(4, item.memo);
                if(item.title==null)
                    sth.bindNull(5);
                else
                    sth.bindString(5, item.title);
                // bindString throws IllegalArgumentException on null, so timestamp and label must
                // be set, matching the NOT NULL Date and Title columns. A null in either rolls
                // back the batch.
                sth.bindString(6,item.timestamp);
                sth.bindLong(7, item.score);
                sth.bindDouble(8, item.distance);
                sth.bindLong(9, item.level);
                sth.bindLong(10, item.count);
                sth.bindString(11,item.label);
                if(item.category==null)
                    sth.bindNull(12);
                else
                    sth.bindString(12, item.category);
                if(item.owner==null)
                    sth.bindNull(13);
                else
                    sth.bindString(13, item.owner);
                if(item.location==null)
                    sth.bindNull(14);
                else
                    sth.bindString(14, item.location);

                // Booleans are stored as 1 or 0.
                sth.bindLong(15, item.reminderEnabled?1:0);
                sth.bindLong(16, item.notifyEnabled?1:0);

                // executeInsert returns the rowid, which for CarForm is the autoincrement No.
                // Example: if the highest No so far is 41, this form gets 42, item.kind becomes
                // 42, and each of its attachments is inserted with CarFormNo 42.
                item.kind = (int)sth.executeInsert();
                sth.clearBindings();

                // Attachment columns: idKey is UUID, size Size, value MimeType, name Title,
                // enabled Uploaded and order StatusCode.
                for(CarItem detail:item.items) {
                    itemSth.bindLong(1, item.kind);
                    itemSth.bindString(2, detail.idKey);
                    itemSth.bindLong(3, detail.size);
                    itemSth.bindString(4, detail.value);
                    if(detail.name!=null)
                        itemSth.bindString(5, detail.name);
                    else
                        itemSth.bindNull(5);

                    itemSth.bindLong(6, detail.enabled?1:0);
                    itemSth.bindLong(7, detail.order);
                    itemSth.executeInsert();
                    itemSth.clearBindings();
                }
            }
            sth.close();
            itemSth.close();


            // Runs only when level-1 forms exist. sth is reused for this statement, and the
            // finally block closes it.
            if(storages.size()>0) {
                sth = db.compileStatement("INSERT INTO CarComponent(UUID,CarFormNo,Name,Specification,Comment,Qty,UnitPrice,Property,ValidDistance,LifeTime) VALUES(?,?,?,?,?,?,?,?,?,?)");
                for(ItemGroup storage:storages)
                    for(DetailedItem detail:storage.itemList) {
                        // year takes the form's No and is bound as CarFormNo. make is the UUID and
                        // goes through bindString, so it must be non-null. model goes to Comment,
                        // scale to Qty and price to UnitPrice.
                        detail.year = storage.kind;
                        sth.bindString(1, detail.make);
                        sth.bindLong(2, detail.year);
                        sth.bindString(3, detail.name);

                        if (detail.specification == null) {
                            sth.bindNull(4);
                        } else {
                            sth.bindString(4, detail.specification);
                        }
                        if (detail.model == null) {
                            sth.bindNull(5);
                        } else {
                            sth.bindString(5, detail.model);
                        }

                        sth.bindDouble(6, detail.scale);
                        sth.bindDouble(7, detail.price);
                        sth.bindLong(8, detail.property);
                        sth.bindLong(9, detail.validDistance);
                        sth.bindLong(10, detail.lifeTime);
                        sth.executeInsert();
                        sth.clearBindings();
                    }
                sth.close();
            }

            if(cars.size()>0) {
                // INSERT OR REPLACE is keyed on UUID, so an existing fuel row with the same UUID
                // is replaced, CarFormNo included. Mapping: notes FuelType, startLevel Sop,
                // endLevel Eop, fuelAmount Quantity, totalCost UnitPrice, averageCost AvgCost,
                // tripDistance Distance, fuelUsed Consumption, consumption Economy, reference
                // NextCarFuelUUID.
                sth=db.compileStatement("INSERT OR REPLACE INTO CarFuel(UUID,CarFormNo,FuelType,Sop,Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
                for(FuelEntry car:cars) {
                    // name is non-null here because nameless level-2 forms were dropped in the
                    // first loop. kind is the No set by that loop's insert.
                    sth.bindString(1, car.name);
                    sth.bindLong(2, car.kind);
                    if(car.notes==null)
                        sth.bindNull(3);
                    else
                        sth.bindString(3, car.notes);
                    sth.bindLong(4, car.startLevel);
                    sth.bindLong(5, car.endLevel);
                    sth.bindDouble(6, car.fuelAmount);
                    sth.bindDouble(7, car.totalCost);
                    sth.bindDouble(8, car.averageCost);
                    sth.bindLong(9, car.tripDistance);
                    sth.bindDouble(10, car.fuelUsed);
                    sth.bindDouble(11, car.consumption);
                    if(car.reference==null)
                        sth.bindNull(12);
                    else
                        sth.bindString(12, car.reference);

                    sth.execute();
                    sth.clearBindings();
                }
                sth.close();
            }
            // Marks success only after all three passes have run.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            // Closes whichever statements are still held. endTransaction then commits, or rolls
            // back if success was never marked.
            if(sth!=null)
                sth.close();
            if(itemSth!=null)
                itemSth.close();
            db.endTransaction();
        }
    }

    /**
     * Records the upload outcome on every attachment row with this uuid, across all forms that
     * share it. succ becomes "1" or "0", and the text arguments are stored as integers through the
     * columns' numeric affinity. The single statement applies without an explicit transaction.
     */
    public void updateAttachmentStatus(int code, String uuid, boolean succ) {
        db.execSQL("UPDATE CarFormAttachment SET Uploaded=?,StatusCode=? WHERE UUID=?",
                new String[]{(succ?"1":"0"), String.valueOf(code),uuid});
    }

    /**
     * Takes the local No as kind, stores the server-assigned Id and Etag on that form and clears
     * Dirty. Example: a form inserted as No 42 with Id 0 ends up with the server Id and Etag given
     * here and Dirty 0.
     */
    public void updateFormEtag(int kind, long id, String etag) {
        db.execSQL("UPDATE CarForm SET Etag=?,Id=?,Dirty=0 WHERE No=?",
                new String[]{etag, String.valueOf(id),String.valueOf(kind)});
    }

    /**
     * Result codes: 2 when no row has data.id; 1 when the stored Etag differs from data.etag and
     * overwrite is false; 0 both after a successful update and after an exception. Example: with
     * stored "e1" and data.etag "e2", overwrite false returns 1 and writes nothing, while
     * overwrite true writes the fields and sets Dirty=1. The stored Etag itself is left unchanged.
     */
    public int updateCarProperty(CarPropertyObject data, boolean overwrite) {
        db.beginTransaction();
        try {
            Cursor c = db.rawQuery("SELECT Etag FROM CarProperty WHERE Id=" + data.id, null);
            String etag;
            if (c.moveToNext()) {
                etag = c.getString(0);
            } else {
                c.close();
                // This early return, like the one below, still passes through the finally block.
                // That block ends the transaction without success, and nothing has been written at
                // that point.
                return 2;
            }
            c.close();

            if (!etag.equals(data.etag) && !overwrite) {
                return 1;
            } else {
                // fuelCurve is stored as Arrays.toString text, the format readCarProperty parses
                // back. Owner, Permission, Plate, Status, CarInfoId, InspExpireDate, IdNumber,
                // Birthday and InsuranceCompany are not touched.
                db.execSQL("UPDATE CarProperty SET Flag=?,Nickname=?,Odometer=?,OdometerOffset=?,ReserveFuelPCT=?," +
                                "AlertFuelPCT=?,FuelCapacity=?,FuelCurve=?,PurchaseDate=?,RegisterDate=?,InsuranceExpireDate=?," +
                                "ShareFlag=?,Dirty=1 WHERE Id=?",
                        new Object[]{data.flag,data.nickname,data.odometer,data.odometerOffset,data.reserveFuelPCT,
                                data.alertFuelPCT,data.fuelCapacity,Arrays.toString(data.fuelCurve),data.purchaseDate,data.registerDate,
                                data.insuranceExpireDate,data.shareFlag,data.id});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getMessage();
            return 0;
        } finally {
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Updates one stored form and rebuilds its child rows in one transaction. When startTime, the
     * server Id, is nonzero, the local No is looked up from it and written to item.kind; otherwise
     * item.kind must already hold the No. A missing form, or a stored Etag that differs from
     * item.place without overwrite, ends the transaction with nothing written and no signal to the
     * caller. Attachments and components are deleted and reinserted, while the fuel row is updated
     * in place, so a fuel row that does not exist yet is not created.
     */
    public void updateForm(CarStatus item, boolean overwrite) {
        db.beginTransaction();
        try {
            int no = item.kind;
            if(item.startTime!=0)
            {
                Cursor c = db.rawQuery("SELECT No FROM CarForm WHERE Id=" + item.startTime, null);
                if (c.moveToNext()) {
                    // Both no and item.kind take the local No, so the statements below, which bind
                    // item.kind, hit the same row.
                    item.kind = no = c.getInt(0);
                } else {
                    c.close();
                    return;
                }
                c.close();
            }


            Cursor c = db.rawQuery("SELECT Etag FROM CarForm WHERE No=" + no, null);
            String etag;
            if (c.moveToNext()) {
                etag = c.getString(0);
            } else {
                c.close();
                return;
            }
            c.close();

            // Writes happen when the stored Etag is null, equals item.place, or overwrite is set.
            // Example: with stored "e1", place "e1" passes, while place "e0" passes only with
            // overwrite.
            if(etag == null || etag.equals(item.place)|| overwrite) {
                // Id, Etag, CreateTime, UpdateTime and LastModifiedUser keep their stored values,
                // and Dirty is set to 1.
                db.execSQL("UPDATE CarForm SET Date=?,Amount=?,Odometer=?,Type=?,Payment=?," +
                                "Title=?,Comment=?,Location=?,Dirty=1 WHERE No=?",
                        new Object[]{item.timestamp, item.distance, item.score, item.level, item.count,
                                item.label, item.category, item.owner, item.kind});

                // Replaces the attachment list wholesale. Image files of dropped attachments are
                // not deleted here, unlike in upsertForms.
                db.execSQL("DELETE FROM CarFormAttachment WHERE CarFormNo=?", new Object[]{item.kind});
                for (CarItem detail : item.items) {
                    db.execSQL("INSERT INTO CarFormAttachment(UUID,CarFormNo,Title,Size,MimeType,Uploaded,StatusCode) VALUES(?,?,?,?,?,?,?)",
                            new Object[]{detail.idKey, item.kind, detail.name, detail.size, detail.value, detail.enabled, detail.order});
                }

                if(item instanceof ItemGroup) {
                    ItemGroup storage = (ItemGroup) item;
                    db.execSQL("DELETE FROM CarComponent WHERE CarFormNo=?", new Object[]{item.kind});
                    for (DetailedItem detail : storage.itemList) {
                        // A component without a UUID gets a fresh one, written back to the object
                        // so the caller sees it.
                        if (detail.make == null)
                            detail.make = Utility.generateUuid();
                        // year carries the form's No into CarFormNo.
                        detail.year = item.kind;
                        db.execSQL("INSERT INTO CarComponent(UUID,CarFormNo,Name,Specification,Comment,Qty,UnitPrice,Property,ValidDistance,LifeTime) VALUES(?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{detail.make, detail.year, detail.name, detail.specification, detail.model, detail.scale, detail.price, detail.property, detail.validDistance, detail.lifeTime});
                    }
                }
                else if(item instanceof FuelEntry) {
                    FuelEntry fuelEntry = (FuelEntry)item;
                    // A name generated here matches no stored UUID, so for such a form the fuel
                    // update below has no effect.
                    if (fuelEntry.name == null)
                        fuelEntry.name = Utility.generateUuid();

                    // Matches on both UUID and CarFormNo. When no row matches, nothing is written
                    // and no fuel row is created.
                    db.execSQL("UPDATE CarFuel SET FuelType=?,Sop=?,Eop=?,Quantity=?,UnitPrice=?," +
                            "AvgCost=?,Distance=?,Consumption=?,Economy=?,NextCarFuelUUID=? WHERE uuid=? AND CarFormNo=?",
                            new Object[]{fuelEntry.notes, fuelEntry.startLevel, fuelEntry.endLevel, fuelEntry.fuelAmount, fuelEntry.totalCost,
                                    fuelEntry.averageCost, fuelEntry.tripDistance, fuelEntry.fuelUsed, fuelEntry.consumption, fuelEntry.reference,
                                    fuelEntry.name,fuelEntry.kind});
                }
                // Success is marked only inside the write branch, so the Etag-mismatch path rolls
                // back an empty transaction.
                db.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies forms carrying server Ids to rows that already exist locally. A first query maps
     * each form's server Id to its local No. A form with kind 0 takes its No from that map and is
     * skipped if the Id is not stored, so this method never inserts CarForm rows. For each
     * remaining form, the CarForm row is updated by No, attachments are replaced and images of
     * dropped ones deleted, and components are replaced or the fuel row upserted. Any exception
     * rolls back the whole batch, but deleted image files are not restored.
     */
    public void upsertForms(ArrayList<CarStatus> forms) {
        File fileDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Maps the server Id of each form to its local No
        HashMap<Long, Integer> setAttachments;
        SQLiteStatement sth=null;
        SQLiteStatement itemSth=null;
        SQLiteStatement compSth=null;
        SQLiteStatement delCompSth=null;
        SQLiteStatement fuelSth=null;
        SQLiteStatement delItemSth =null;

        db.beginTransaction();
        try {
            setAttachments = new HashMap<>();
            // Example: server Ids 101 and 205 build "SELECT Id,No FROM CarForm WHERE Id
            // IN(101,205)" once the trailing comma is cut.
            StringBuilder query = new StringBuilder("SELECT Id,No FROM CarForm WHERE Id IN(");
            for(CarStatus item:forms)
                query.append(item.startTime).append(',');
            // Cuts the last appended character, normally the trailing comma. With an empty list it
            // cuts the opening parenthesis instead; the query then fails to parse, and the caught
            // exception leaves nothing written.
            query.setLength(query.length()-1);
            query.append(")");
            Cursor c = db.rawQuery(query.toString(), null);
            while (c.moveToNext()) {
                setAttachments.put(c.getLong(0),c.getInt(1));
            }
            c.close();

            // Binding order: startTime to Id, place to Etag, timestamp to Date, title to
            // UpdateTime, score to Odometer, distance to Amount, count to Payment, label to Title,
            // category to Comment, owner to Location, location to LastModifiedUser, level to Type,
            // reminderEnabled to Remove, notifyEnabled to Dirty, and kind as the No in WHERE.
            // CarPropertyId and CreateTime keep their stored values.
            sth = db.compileStatement("UPDATE CarForm SET Id=?,Etag=?,Date=?,UpdateTime=?,Odometer=?," +
                    "Amount=?,Payment=?,Title=?,Comment=?," +
                    "Location=?,LastModifiedUser=?,Type=?," +
                    "Remove=?,Dirty=? WHERE No=?");
            // Compiled once before the loop and rebound for each form or item. All six statements
            // are closed in the finally block.
            itemSth =db.compileStatement("INSERT INTO CarFormAttachment(UUID,CarFormNo,Size,MimeType,Title,Uploaded,StatusCode) VALUES(?,?,?,?,?,?,?)");
            delItemSth=db.compileStatement("DELETE FROM CarFormAttachment WHERE CarFormNo=?");
            delCompSth=db.compileStatement("DELETE FROM CarComponent WHERE CarFormNo=?");
            compSth=db.compileStatement("INSERT INTO CarComponent(UUID,CarFormNo,Name,Specification,Comment,Qty,UnitPrice,Property,ValidDistance,LifeTime) VALUES(?,?,?,?,?,?,?,?,?,?)");
            fuelSth=db.compileStatement("INSERT OR REPLACE INTO CarFuel(UUID,CarFormNo,FuelType,Sop,Eop,Quantity,UnitPrice," +
                                    "AvgCost,Distance,Consumption,Economy,NextCarFuelUUID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

            for(CarStatus form:forms) {
                // With kind 0, the local No comes from the Id map; a nonzero kind is used as the
                // No without lookup.
                if(form.kind==0) {
                    Integer no=setAttachments.get(form.startTime);
                    if(no==null)
                        continue;
                    form.kind=no;
                }
                sth.bindLong(1, form.startTime);
                if(form.place==null)
                    sth.bindNull(2);
                else
                    sth.bindString(2, form.place);
                sth.bindString(3,form.timestamp);
                if(form.title==null)
                    sth.bindNull(4);
                else
                    sth.bindString(4, form.title);

                sth.bindLong(5, form.score);
                sth.bindDouble(6, form.distance);
                sth.bindLong(7, form.count);
                sth.bindString(8,form.label);
                if(form.category==null)
                    sth.bindNull(9);
                else
                    sth.bindString(9, form.category);
                if(form.owner==null)
                    sth.bindNull(10);
                else
                    sth.bindString(10, form.owner);
                if(form.location==null)
                    sth.bindNull(11);
                else
                    sth.bindString(11, form.location);

                sth.bindLong(12, form.level);
                sth.bindLong(13, form.reminderEnabled?1:0);
                sth.bindLong(14, form.notifyEnabled?1:0);
                // WHERE No uses kind, which for kind-0 forms was just filled in from the map.
                sth.bindLong(15, form.kind);
                sth.execute();

                sth.clearBindings();
                // Attachments no longer listed on the form get their image files removed
                ArrayList<String> deleted=new ArrayList<>();
                // The current uuids are read before the delete, so after the loop below only uuids
                // the form no longer lists remain. Example: stored a, b and c with form items b, c
                // and d leave [a]; a's images are deleted, and d is inserted as a new row.
                c = db.rawQuery("SELECT uuid FROM CarFormAttachment WHERE CarFormNo=?",
                        new String[]{String.valueOf(form.kind)});
                while(c.moveToNext())
                    deleted.add(c.getString(0));
                c.close();
                delItemSth.bindLong(1, form.kind);
                delItemSth.execute();
                delItemSth.clearBindings();

                for(CarItem detail:form.items) {
                    // formNo is set to the form's No, which the insert binds as CarFormNo.
                    detail.formNo=form.kind;
                    // remove(Object) takes out the first equal string, and a uuid that is not in
                    // the list is ignored.
                    deleted.remove(detail.idKey);
                    itemSth.bindString(1, detail.idKey);
                    itemSth.bindLong(2, detail.formNo);
                    itemSth.bindLong(3, detail.size);
                    itemSth.bindString(4, detail.value);
                    if(detail.name!=null)
                        itemSth.bindString(5, detail.name);
                    else
                        itemSth.bindNull(5);
                    itemSth.bindLong(6, detail.enabled?1:0);
                    itemSth.bindLong(7, detail.order);
                    itemSth.execute();
                    itemSth.clearBindings();
                }

                // These file deletions run inside the loop and are not undone if a later form
                // makes the transaction roll back.
                for(String uuid:deleted) {
                    File file=new File(fileDir, uuid + "_small.jpeg");
                    file.delete();
                    file=new File(fileDir, uuid + ".jpeg");
                    file.delete();
                }
                if(form instanceof ItemGroup) {
                    ItemGroup storage = (ItemGroup) form;
                    // storage.kind equals form.kind, the resolved No. The old components are
                    // removed before the new list is inserted.
                    delCompSth.bindLong(1, storage.kind);
                    delCompSth.execute();
                    delCompSth.clearBindings();

                    for(DetailedItem detail:storage.itemList) {
                        // year carries the No into CarFormNo. make is the UUID and must be
                        // non-null for bindString.
                        detail.year = storage.kind;
                        compSth.bindString(1, detail.make);
                        compSth.bindLong(2, detail.year);
                        compSth.bindString(3, detail.name);

                        if(detail.specification==null)
                            compSth.bindNull(4);
                        else
                            compSth.bindString(4, detail.specification);
                        if(detail.model==null)
                            compSth.bindNull(5);
                        else
                            compSth.bindString(5, detail.model);

                        compSth.bindDouble(6, detail.scale);
                        compSth.bindDouble(7, detail.price);
                        compSth.bindLong(8, detail.property);
                        compSth.bindLong(9, detail.validDistance);
                        compSth.bindLong(10, detail.lifeTime);
                        compSth.execute();
                        compSth.clearBindings();
                    }
                }else if(form instanceof FuelEntry) {
                    FuelEntry car=(FuelEntry) form;

                    // bindString rejects null, so name must be set here. The exception
                    // would roll back every form in the batch, and the same holds for timestamp,
                    // label and each attachment's idKey and value.
                    fuelSth.bindString(1, car.name);
                    // With INSERT OR REPLACE keyed on UUID, an existing fuel row is overwritten
                    // and a missing one is created, both with CarFormNo set to the resolved No.
                    fuelSth.bindLong(2, car.kind);
                    if(car.notes==null)
                        fuelSth.bindNull(3);
                    else
                        fuelSth.bindString(3, car.notes);
                    fuelSth.bindLong(4, car.startLevel);
                    fuelSth.bindLong(5, car.endLevel);
                    fuelSth.bindDouble(6, car.fuelAmount);
                    fuelSth.bindDouble(7, car.totalCost);
                    fuelSth.bindDouble(8, car.averageCost);
                    fuelSth.bindLong(9, car.tripDistance);
                    fuelSth.bindDouble(10, car.fuelUsed);
                    fuelSth.bindDouble(11,car.consumption);
                    if(car.reference==null)
                        fuelSth.bindNull(12);
                    else
                        fuelSth.bindString(12, car.reference);

                    fuelSth.execute();
                    fuelSth.clearBindings();
                }


            }
            // Reached only when every form was written.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            if(sth!=null)
                sth.close();
            if(itemSth!=null)
                itemSth.close();
            if(compSth!=null)
                compSth.close();
            if(fuelSth!=null)
                fuelSth.close();
            if(delItemSth !=null)
                delItemSth.close();
            if(delCompSth!=null)
                delCompSth.close();
            db.endTransaction();
        }
    }

    /**
     * Returns this vehicle's non-removed fuel form with the lowest odometer at or above score,
     * leaving out the form whose local No is kind, or null when there is none. Example: fuel forms
     * at 1000, 1500 and 2000 km, with score 1500 and kind set to the No of the 1500 form, give the
     * 2000 form. Among equal odometers the order is unspecified.
     */
    public FuelEntry getNextFuel(long carPropertyId, int score, int kind) {
        FuelEntry fuelEntry=null;
        // The column order is the one readForm reads by index: CarForm fields at 0 to 14 and
        // CarFuel fields at 15 to 25. SQLite identifiers ignore case, so CarpropertyId and
        // odometer name the CarPropertyId and Odometer columns.
        String query="SELECT No,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment," +
                "Title,Comment,Location,LastModifiedUser,Dirty,UUID,FuelType,Sop," +
                "Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID" +
                " FROM CarForm JOIN CarFuel ON CarFuel.CarFormNo=CarForm.No WHERE Remove=0 AND CarpropertyId=" +
                carPropertyId + " AND odometer>=" + score + " AND No<>" + kind + " ORDER BY odometer ASC LIMIT 1";

        Cursor c=db.rawQuery(query,null);
        if(c.moveToNext())
            fuelEntry = readForm(c);
        c.close();
        return fuelEntry;
    }

    /**
     * Mirror of getNextFuel: highest odometer at or below score, skipping No kind. With the same
     * data, score 1500 gives the 1000 form.
     */
    public FuelEntry getPreviousFuel(long carPropertyId, int score, int kind) {
        FuelEntry fuelEntry=null;
        String query="SELECT No,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment," +
                "Title,Comment,Location,LastModifiedUser,Dirty,UUID,FuelType,Sop," +
                "Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID" +
                " FROM CarForm JOIN CarFuel ON CarFuel.CarFormNo=CarForm.No WHERE Remove=0 AND CarpropertyId=" +
                carPropertyId + " AND odometer<=" + score + " AND No<>" + kind + " ORDER BY odometer DESC LIMIT 1";

        Cursor c=db.rawQuery(query,null);
        if(c.moveToNext())
            fuelEntry = readForm(c);
        c.close();
        return fuelEntry;
    }

    /**
     * Returns this vehicle's non-removed fuel form whose NextCarFuelUUID equals nextUUID, taking
     * the first row if several match.
     */
    public FuelEntry getFuelByNextUuid(long carPropertyId, String nextUUID) {
        FuelEntry fuelEntry=null;
        // A null nextUUID returns null without running a query.
        if(nextUUID==null)
            return null;

        String query="SELECT No,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment," +
                "Title,Comment,Location,LastModifiedUser,Dirty,UUID,FuelType,Sop," +
                "Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID" +
                " FROM CarForm JOIN CarFuel ON CarFuel.CarFormNo=CarForm.No WHERE Remove=0 AND CarpropertyId=" +
                carPropertyId + " AND NextCarFuelUUID=?";

        Cursor c=db.rawQuery(query,new String[]{nextUUID});
        if(c.moveToNext())
            fuelEntry = readForm(c);
        c.close();
        return fuelEntry;
    }

    /**
     * Returns the vehicle's non-removed fuel form with the highest odometer, or null when it has
     * none.
     */
    public FuelEntry getLatestFuel(long carPropertyId) {
        FuelEntry fuelEntry=null;
        String query="SELECT No,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment," +
                "Title,Comment,Location,LastModifiedUser,Dirty,UUID,FuelType,Sop," +
                "Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID" +
                " FROM CarForm JOIN CarFuel ON CarFuel.CarFormNo=CarForm.No WHERE Remove=0 AND CarpropertyId=" +
                carPropertyId + " ORDER BY odometer DESC LIMIT 1";

        Cursor c=db.rawQuery(query,null);
        if(c.moveToNext())
            fuelEntry = readForm(c);
        c.close();
        return fuelEntry;
    }

    /**
     * Finds the vehicle's highest-odometer non-removed type-2 form that has a fuel row. It then
     * finds the fuel row whose NextCarFuelUUID names that row's UUID and returns that row's
     * AvgCost as x, Consumption as y and Economy as z. Returns null when the vehicle has no such
     * form or no row points to it. The second lookup matches on NextCarFuelUUID alone, without the
     * vehicle or Remove filters.
     */
    public Point3D findLinkedFuel(long carPropertyId) {
        String uuid=null;
        String query="SELECT UUID FROM CarForm JOIN CarFuel ON CarForm.No=CarFuel.CarFormNo " +
                "WHERE Type=2 AND Remove=0 AND CarPropertyId=? ORDER BY Odometer DESC LIMIT 1";
        Cursor c=db.rawQuery(query,new String[]{String.valueOf(carPropertyId)});
        if(c.moveToNext())
            uuid=c.getString(0);
        c.close();

        if(uuid==null)
            return null;

        Point3D point=null;
        query="SELECT UUID,CarFormNo,FuelType,Sop,Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy " +
                "FROM CarFuel WHERE NextCarFuelUUID=?";

        c=db.rawQuery(query,new String[]{uuid});
        if(c.moveToNext()) {
            point=new Point3D();
            c.getString(0);
            c.getInt(1);
            c.getString(2);
            c.getInt(3);
            c.getInt(4);
            c.getFloat(5);
            c.getFloat(6);
            // Column 7 is AvgCost, column 9 is Consumption and column 10 is Economy.
            point.x= c.getFloat(7);
            c.getInt(8);
            point.y= c.getFloat(9);
            point.z= c.getFloat(10);
        }
        c.close();

        return point;
    }

    /**
     * Writes each property with INSERT OR REPLACE on Id, so an existing row is replaced whole with
     * the given values, Remove and Dirty included. etag and plate go through bindString and must
     * be non-null, as their columns require. All rows share one transaction, and one failure
     * discards the batch.
     */
    public void saveCarProperties(ArrayList<CarProperty> props) {
        db.beginTransaction();
        try {
            SQLiteStatement sth = db.compileStatement("INSERT OR REPLACE INTO CarProperty(Id,CarInfoId,Etag,Owner,Permission," +
                    "Flag,Plate,Nickname,Status," +
                    "Odometer,OdometerOffset,ReserveFuelPCT," +
                    "AlertFuelPCT,FuelCapacity,ShareFlag,PurchaseDate," +
                    "RegisterDate,InsuranceExpireDate,FuelCurve,InspExpireDate," +
                    "IdNumber,Birthday,InsuranceCompany,Remove,Dirty) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            for (CarProperty prop : props) {
                sth.bindLong(1,prop.id);
                sth.bindLong(2,prop.carInfoId);
                sth.bindString(3,prop.etag);
                sth.bindLong(4,prop.owner?1:0);
                sth.bindLong(5,prop.permission);

                sth.bindDouble(6,prop.flag);
                sth.bindString(7,prop.plate);
                if(prop.nickname==null)
                    sth.bindNull(8);
                else
                    sth.bindString(8,prop.nickname);
                sth.bindLong(9,prop.status);
                sth.bindLong(10,prop.odometer);
                sth.bindLong(11,prop.odometerOffset);
                sth.bindLong(12,prop.reserveFuelPCT);
                sth.bindLong(13,prop.alertFuelPCT);
                sth.bindDouble(14,prop.fuelCapacity);
                sth.bindLong(15,prop.shareFlag);
                if(prop.purchaseDate==null)
                    sth.bindNull(16);
                else
                    sth.bindString(16,prop.purchaseDate);

                if(prop.registerDate==null)
                    sth.bindNull(17);
                else
                    sth.bindString(17,prop.registerDate);

                if(prop.insuranceExpireDate==null)
                    sth.bindNull(18);
                else
                    sth.bindString(18,prop.insuranceExpireDate);

                // Stored as Arrays.toString text, such as "[10.0, 20.5]", which readCarProperty
                // splits back into numbers.
                sth.bindString(19, Arrays.toString(prop.fuelCurve));

                if(prop.inspExpireDate==null) {
                    sth.bindNull(20);
                }else {
                    sth.bindString(20, prop.inspExpireDate);
                }

                if(prop.idNumber!=null) {
                    sth.bindString(21, prop.idNumber);
                }else
                    sth.bindNull(21);

                if(prop.birthday!=null) {
                    sth.bindString(22, prop.birthday);
                }else
                    sth.bindNull(22);

                if(prop.insuranceCompany!=null) {
                    sth.bindString(23, prop.insuranceCompany);
                }else
                    sth.bindNull(23);

                // Booleans are stored as 1 or 0.
                sth.bindLong(24, prop.remove?1:0);
                sth.bindLong(25, prop.dirty?1:0);
                sth.execute();
                sth.clearBindings();
            }
            sth.close();

            db.setTransactionSuccessful();
        } catch(Exception ex) {
            ex.getMessage();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes each catalogue entry with INSERT OR REPLACE on Id in one transaction. etag, brand,
     * model, variant and locale go through bindString and must be non-null; only comment may be
     * null.
     */
    public void saveCarInfos(ArrayList<CarInfo> infos) {
        db.beginTransaction();
        try {
            SQLiteStatement sth = db.compileStatement("INSERT OR REPLACE INTO CarInfo(Id,Etag,Brand,Model,Variant," +
                    "Type,Fuel,Year," +
                    "Displacement,FuelCapacity,Horsepower," +
                    "AvgRating,Locale,Comment) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            for (CarInfo info : infos) {
                sth.bindLong(1,info.id);
                sth.bindString(2,info.etag);
                sth.bindString(3,info.brand);
                sth.bindString(4,info.model);
                sth.bindString(5,info.variant);
                sth.bindLong(6,info.type);
                sth.bindLong(7,info.fuel);
                sth.bindLong(8,info.year);
                sth.bindDouble(9,info.displacement);
                sth.bindDouble(10,info.fuelCapacity);
                sth.bindDouble(11,info.horsepower);
                sth.bindDouble(12,info.avgRating);
                sth.bindString(13,info.locale);
                if(info.comment!=null) {
                    sth.bindString(14,info.comment);
                }else
                    sth.bindNull(14);
                sth.execute();
                sth.clearBindings();
            }
            sth.close();

            db.setTransactionSuccessful();
        } catch(Exception ex) {
            ex.getMessage();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps one token per vehicle: INSERT OR REPLACE on the CarPropertyId key overwrites the
     * previous token.
     */
    public void saveSyncToken(long propId, String token) {
        db.execSQL("INSERT OR REPLACE INTO CarFormSyncToken(CarPropertyId,Token) VALUES(?,?)",
                new String[]{String.valueOf(propId),token});
    }

    /**
     * Returns the vehicle with this Id joined with its catalogue entry. Returns null when the
     * vehicle is missing or removed, or when its CarInfoId has no CarInfo row. The unqualified
     * Remove resolves to CarProperty.Remove, since CarInfo has no such column.
     */
    public CarPropertyObject getCarProperty(long id) {
        CarPropertyObject prop=null;
        // The select order must match the indexes readCarProperty reads: 0 to 23 for CarProperty
        // and 24 to 37 for CarInfo. The same list is repeated in getFirstCarProperty and
        // getAllCarProperties.
        Cursor c=db.rawQuery("SELECT CarProperty.Id,CarProperty.Etag,CarProperty.Owner,CarProperty.Permission,CarProperty.Flag," +
                "CarProperty.Plate,CarProperty.Status,CarProperty.Nickname," +
                "CarProperty.Odometer,CarProperty.OdometerOffset,CarProperty.ReserveFuelPCT," +
                "CarProperty.AlertFuelPCT,CarProperty.FuelCapacity,CarProperty.FuelCurve," +
                "CarProperty.PurchaseDate,CarProperty.RegisterDate,CarProperty.InspExpireDate," +
                "CarProperty.IdNumber,CarProperty.Birthday,CarProperty.InsuranceCompany," +
                "CarProperty.InsuranceExpireDate,CarProperty.ShareFlag,CarProperty.Remove," +
                "CarProperty.Dirty,CarInfo.Id AS CarInfoId,CarInfo.Etag AS CarInfoEtag,CarInfo.Brand," +
                "CarInfo.Model,CarInfo.Variant,CarInfo.Type," +
                "CarInfo.Fuel,CarInfo.Year,CarInfo.Displacement," +
                "CarInfo.FuelCapacity,CarInfo.Horsepower,CarInfo.AvgRating," +
                "CarInfo.Locale,CarInfo.Comment " +
                "FROM CarProperty JOIN CarInfo ON CarInfo.Id=CarProperty.CarInfoId " +
                " WHERE CarProperty.Id=? AND Remove=0",
                new String[]{String.valueOf(id)});
        if(c.moveToNext())
            prop=readCarProperty(c);
        c.close();
        return prop;
    }

    /**
     * Returns the non-removed vehicle whose Plate sorts first, or null when there is none.
     */
    public CarPropertyObject getFirstCarProperty() {
        CarPropertyObject prop=null;
        Cursor c=db.rawQuery("SELECT CarProperty.Id,CarProperty.Etag,CarProperty.Owner,CarProperty.Permission,CarProperty.Flag," +
                "CarProperty.Plate,CarProperty.Status,CarProperty.Nickname," +
                "CarProperty.Odometer,CarProperty.OdometerOffset,CarProperty.ReserveFuelPCT," +
                "CarProperty.AlertFuelPCT,CarProperty.FuelCapacity,CarProperty.FuelCurve," +
                "CarProperty.PurchaseDate,CarProperty.RegisterDate,CarProperty.InspExpireDate," +
                "CarProperty.IdNumber,CarProperty.Birthday,CarProperty.InsuranceCompany," +
                "CarProperty.InsuranceExpireDate,CarProperty.ShareFlag,CarProperty.Remove," +
                "CarProperty.Dirty,CarInfo.Id AS CarInfoId,CarInfo.Etag AS CarInfoEtag,CarInfo.Brand," +
                "CarInfo.Model,CarInfo.Variant,CarInfo.Type," +
                "CarInfo.Fuel,CarInfo.Year,CarInfo.Displacement," +
                "CarInfo.FuelCapacity,CarInfo.Horsepower,CarInfo.AvgRating," +
                "CarInfo.Locale,CarInfo.Comment " +
                "FROM CarProperty JOIN CarInfo ON CarInfo.Id=CarProperty.CarInfoId " +
                " WHERE Remove=0 ORDER BY Plate LIMIT 1",
                null);
        if(c.moveToNext())
            prop=readCarProperty(c);
        c.close();
        return prop;
    }

    /**
     * Returns all non-removed vehicles ordered by Plate, or an empty list when there are none.
     */
    public ArrayList<CarPropertyObject> getAllCarProperties() {
        ArrayList<CarPropertyObject> props=new ArrayList<>();
        Cursor c=db.rawQuery("SELECT CarProperty.Id,CarProperty.Etag,CarProperty.Owner,CarProperty.Permission,CarProperty.Flag," +
                "CarProperty.Plate,CarProperty.Status,CarProperty.Nickname," +
                "CarProperty.Odometer,CarProperty.OdometerOffset,CarProperty.ReserveFuelPCT," +
                "CarProperty.AlertFuelPCT,CarProperty.FuelCapacity,CarProperty.FuelCurve," +
                "CarProperty.PurchaseDate,CarProperty.RegisterDate,CarProperty.InspExpireDate," +
                "CarProperty.IdNumber,CarProperty.Birthday,CarProperty.InsuranceCompany," +
                "CarProperty.InsuranceExpireDate,CarProperty.ShareFlag,CarProperty.Remove," +
                "CarProperty.Dirty,CarInfo.Id AS CarInfoId,CarInfo.Etag AS CarInfoEtag,CarInfo.Brand," +
                "CarInfo.Model,CarInfo.Variant,CarInfo.Type," +
                "CarInfo.Fuel,CarInfo.Year,CarInfo.Displacement," +
                "CarInfo.FuelCapacity,CarInfo.Horsepower,CarInfo.AvgRating," +
                "CarInfo.Locale,CarInfo.Comment " +
                "FROM CarProperty JOIN CarInfo ON CarInfo.Id=CarProperty.CarInfoId " +
                " WHERE Remove=0 ORDER BY Plate",
                null);
        while(c.moveToNext())
            props.add(readCarProperty(c));
        c.close();
        return props;
    }

    /**
     * Builds one reminder per nonzero Property value from the components on this vehicle's
     * non-removed forms. With a single max() aggregate, SQLite takes the bare columns from the row
     * holding the maximum. Each reminder therefore comes from the component on the
     * highest-odometer form, with that form's Date as a local yyyy-mm-dd string. Example: a
     * Property 3 component on forms at 10000 and 15000 km yields one reminder carrying 15000 and
     * the 15000 form's component fields. Results run from lowest odometer up.
     */
    public ArrayList<ServiceReminder> getComponents(long carPropertyId) {
        ArrayList<ServiceReminder> comps = new ArrayList<>();
        // Columns follow readComponent's indexes: column 10 is the maximum odometer and column 11
        // the formatted date.
        Cursor c=db.rawQuery("SELECT CarComponent.UUID,CarComponent.CarFormNo,CarComponent.Name," +
                "CarComponent.Specification,CarComponent.Comment,CarComponent.Qty," +
                "CarComponent.UnitPrice,CarComponent.Property,CarComponent.ValidDistance," +
                "CarComponent.LifeTime,max(Odometer) as Odometer," +
                "strftime('%Y-%m-%d',datetime(Date,'localtime')) " +
                "FROM CarComponent JOIN CarForm ON CarForm.No = CarComponent.CarFormNo " +
                "WHERE CarForm.Remove=0 AND Property<>0 AND CarPropertyId = ? " +
                "GROUP BY Property ORDER By Odometer ASC",
                new String[]{String.valueOf(carPropertyId)});
        while(c.moveToNext()) {
            if(c.isNull(0))
                continue;
            ServiceReminder comp=readComponent(c);
            comps.add(comp);
        }
        c.close();
        return comps;
    }

    /**
     * Returns a map from server Id to Etag for the given ids that exist in CarForm; ids not stored
     * are simply absent. Example: ids 7 and 9 build "... WHERE Id IN(7,9)".
     */
    public HashMap<Long,String> getEtagsByIds(ArrayList<Long> ids) {
        HashMap<Long,String> uuids=new HashMap<>();
        // Returns before building the query, which with no ids would lose its opening parenthesis
        // and fail to parse.
        if(ids.size()==0)
            return uuids;

        StringBuilder query = new StringBuilder("SELECT Id,Etag FROM CarForm WHERE  Id IN(");
        for(Long id:ids)
            query.append(id).append(',');
        query.setLength(query.length()-1);
        query.append(")");
        Cursor c = db.rawQuery(query.toString(), null);
        while (c.moveToNext()) {
            uuids.put(c.getLong(0), c.getString(1));
        }
        c.close();

        return uuids;
    }

    /**
     * Averages Economy over the vehicle's non-removed fuel rows that have a NextCarFuelUUID. avg
     * over no rows yields NULL, which the cursor reads as 0, so the result is 0 when nothing
     * qualifies.
     */
    public float getAverageEconomy(long carPrimaryId) {
        float value=0.0f;
        Cursor c=db.rawQuery("SELECT avg(CarFuel.Economy) FROM CarFuel JOIN CarForm " +
                "ON CarForm.No = CarFuel.CarFormNo WHERE Remove=0 AND CarpropertyId = ? AND CarFuel.NextCarFuelUUID IS NOT NULL",
                new String[]{String.valueOf(carPrimaryId)});
        if(c.moveToNext()) {
            value = c.getFloat(0);
        }
        c.close();
        return value;
    }

    /**
     * Builds an unsaved form for a vehicle, prefilled from its highest-odometer non-removed form
     * of the same kind. Level 1 gives an ItemGroup, level 2 a FuelEntry with a fresh UUID name,
     * and other levels a SimpleItem matched against forms whose Type is neither 1 nor 2. That
     * form's Payment becomes count. For fuel, the fuel type is copied and both start and end level
     * take its Eop. endTime holds the vehicle id, which insertForms binds as CarPropertyId.
     */
    public CarStatus createForm(CarPropertyObject prop, int level) {
        CarStatus form=null;
        if(level==1) {
            form=new ItemGroup();
            Cursor c=db.rawQuery("SELECT Payment FROM CarForm " +
                                 "WHERE Remove=0 AND TYPE=1 AND CarPropertyId=" + prop.id +
                                 " ORDER BY Odometer DESC LIMIT 1",
                                 null);
            if(c.moveToNext()) {
                form.count=c.getInt(0);
            }
            c.close();
        }else if(level==2) {
            form=new FuelEntry();
            ((FuelEntry) form).name=Utility.generateUuid();
            // The Eop of the latest fuel fill becomes both levels of the new one.
            Cursor c = db.rawQuery("SELECT Payment,FuelType,Eop FROM CarForm " +
                            "JOIN CarFuel ON CarFuel.CarFormNo=CarForm.No " +
                            "WHERE Remove=0 AND TYPE=2 AND CarPropertyId=" + prop.id +
                            " ORDER BY Odometer DESC LIMIT 1",
                    null);
            if (c.moveToNext()) {
                form.count = c.getInt(0);
                ((FuelEntry) form).notes = c.getString(1);
                ((FuelEntry) form).startLevel = ((FuelEntry) form).endLevel = c.getInt(2);
            }

            c.close();
        }else {
            form=new SimpleItem(level);

            Cursor c=db.rawQuery("SELECT Payment FROM CarForm " +
                            "WHERE Remove=0 AND TYPE NOT IN (1,2) AND CarPropertyId=" + prop.id +
                            " ORDER BY Odometer DESC LIMIT 1",
                    null);

            if(c.moveToNext()) {
                form.count=c.getInt(0);
            }
            c.close();
        }

        // score takes whichever is larger, the vehicle's stored odometer or the highest form
        // odometer. Example: stored 12000 with forms up to 12500 gives 12500; with no forms,
        // getMaxOdometer returns 0 and 12000 is used.
        int maxOdometer=getMaxOdometer(prop.id);
        if(maxOdometer<prop.odometer)
            form.score=prop.odometer;
        else
            form.score=maxOdometer;
        form.endTime=prop.id;
        return form;
    }

    /**
     * Returns the highest odometer on the vehicle's non-removed forms. MAX over no rows is NULL,
     * which getInt reads as 0.
     */
    public int getMaxOdometer(long carPrimaryId) {
        int odometer=0;
        Cursor c1=db.rawQuery("SELECT MAX(Odometer) FROM CarForm " +
                        "WHERE Remove=0 AND CarPropertyId=" + carPrimaryId,
                null);

        if(c1.moveToNext()) {
            odometer = c1.getInt(0);
        }
        c1.close();
        return odometer;
    }

    /**
     * Lists the current year first, then every other year in which the vehicle has a non-removed
     * form, newest first. Dates are converted to local time before the year is taken, matching the
     * device calendar that supplies the current year. The loop skips the current year so it
     * appears only once. Example: forms in the current year and in two earlier years give three
     * entries.
     */
    public ArrayList<Integer> getYears(long carPrimaryId) {
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<Integer> years = new ArrayList<>();
        years.add(curYear);
        // Four-digit year strings sort in the same order as the numbers, so DESC yields newest
        // first.
        Cursor c1 = db.rawQuery("SELECT DISTINCT strftime('%Y',datetime(Date,'localtime')) AS Year" +
                        " FROM CarForm WHERE Remove=0 AND CarPropertyId=" + carPrimaryId +
                        " ORDER BY Year DESC",
                null);
        while (c1.moveToNext()) {
            int year = Integer.valueOf(c1.getString(0));
            if (year != curYear)
                years.add(year);
        }
        c1.close();
        return years;
    }

    /**
     * Turns one row of the fuel queries into a FuelEntry and loads its attachments sorted by
     * Title. It reads by column index, so the select list must keep the order used by getNextFuel
     * and the other fuel queries. Remove is not selected, so reminderEnabled is not set here.
     * Unlike readComponent, it is an instance method, since it runs one extra query per row
     * through the shared db.
     */
    public FuelEntry readForm(Cursor c1) {
        FuelEntry fuelEntry=new FuelEntry();

        // Read vals
        fuelEntry.kind = c1.getInt(0);
        fuelEntry.startTime = c1.getLong(1);
        // Column 2 is CarPropertyId, read as an int.
        fuelEntry.endTime = c1.getInt(2);
        fuelEntry.place = c1.getString(3);
        fuelEntry.memo = c1.getString(4);
        fuelEntry.title = c1.getString(5);
        fuelEntry.timestamp = c1.getString(6);
        fuelEntry.score = c1.getInt(7);
        fuelEntry.distance=c1.getDouble(8);
        fuelEntry.count = c1.getInt(9);
        fuelEntry.label = c1.getString(10);
        fuelEntry.category =c1.getString(11);
        fuelEntry.owner = c1.getString(12);
        fuelEntry.location = c1.getString(13);
        // Column 14 is Dirty, which insertForms wrote from notifyEnabled. Any nonzero value counts
        // as true.
        if(c1.getInt(14)!=0)
            fuelEntry.notifyEnabled = true;
        else
            fuelEntry.notifyEnabled = false;

        fuelEntry.name =c1.getString(15);
        fuelEntry.notes = c1.getString(16);
        fuelEntry.startLevel = c1.getInt(17);
        fuelEntry.endLevel = c1.getInt(18);
        fuelEntry.fuelAmount =c1.getFloat(19);
        fuelEntry.totalCost = c1.getFloat(20);
        fuelEntry.averageCost = c1.getFloat(21);
        fuelEntry.tripDistance = c1.getInt(22);
        fuelEntry.fuelUsed = c1.getFloat(23);
        fuelEntry.consumption = c1.getFloat(24);
        fuelEntry.reference = c1.getString(25);

        Cursor c2;
        // Attachment columns map as in insertForms: UUID to idKey, Size to size, MimeType to
        // value, Title to name, Uploaded to enabled, StatusCode to order.
        c2 = db.rawQuery("SELECT UUID,Size,MimeType,Title,Uploaded,StatusCode " +
                        "FROM CarFormAttachment WHERE CarFormNo=? ORDER BY Title ASC",
                new String[]{String.valueOf(fuelEntry.kind)});
        while (c2.moveToNext()) {
            // Read vals
            CarItem item = new CarItem();
            item.idKey = c2.getString(0);
            item.size = c2.getInt(1);
            item.value = c2.getString(2);
            item.name = c2.getString(3);
            item.enabled =c2.getInt(4)!=0;
            item.order = c2.getInt(5);

            fuelEntry.addItem(item);
        }
        c2.close();

        return fuelEntry;
    }

    /**
     * Maps a getComponents row by index. Columns 0 to 9 are the CarComponent columns, with
     * CarFormNo going to year, Comment to model, Qty to scale and UnitPrice to price.
     */
    public static ServiceReminder readComponent(Cursor c) {
        ServiceReminder comp=new ServiceReminder();
        comp.make = c.getString(0);
        comp.year = c.getInt(1);
        comp.name = c.getString(2);
        comp.specification = c.getString(3);
        comp.model = c.getString(4);
        comp.scale = c.getFloat(5);
        comp.price = c.getFloat(6);
        comp.property = c.getInt(7);
        comp.validDistance = c.getInt(8);
        comp.lifeTime = c.getInt(9);
        // Column 10 is the group's max(Odometer), and column 11 is the yyyy-mm-dd date string.
        comp.distanceKm = c.getInt(10);

        comp.label = c.getString(11);

        return comp;
    }

    /**
     * Maps a row from the three property queries by index: 0 to 23 are CarProperty columns and 24
     * to 37 are CarInfo columns. Owner, Remove and Dirty are true for any nonzero value.
     */
    public static CarPropertyObject readCarProperty(Cursor c) {
        CarPropertyObject obj=new CarPropertyObject();

        obj.id = c.getLong(0);
        obj.etag=c.getString(1);
        obj.owner = c.getInt(2)!=0;
        obj.permission = c.getInt(3);

        obj.flag = c.getInt(4);
        obj.plate = c.getString(5);
        obj.status = c.getInt(6);
        obj.nickname = c.getString(7);
        obj.odometer = c.getInt(8);
        obj.odometerOffset = c.getInt(9);
        obj.reserveFuelPCT = c.getInt(10);
        obj.alertFuelPCT = c.getInt(11);
        obj.fuelCapacity = c.getFloat(12);
        String str=c.getString(13);
        // The curve is stored by Arrays.toString, so {10.0, 20.5} is kept as "[10.0, 20.5]".
        // Stripping the brackets and splitting on commas gives "10.0" and " 20.5", and parseDouble
        // ignores the leading space. An empty curve is stored as "[]" and reads back as an empty
        // array.
        String inner=str.replace("[","").replace("]","").trim();
        String[] strs=inner.isEmpty()?new String[0]:inner.split(",");
        obj.fuelCurve = new Double[strs.length];
        for (int i = 0; i < strs.length; i++)
            obj.fuelCurve[i]= Double.parseDouble(strs[i]);

        obj.purchaseDate = c.getString(14);
        obj.registerDate = c.getString(15);
        obj.inspExpireDate = c.getString(16);
        obj.idNumber = c.getString(17);
        obj.birthday = c.getString(18);
        obj.insuranceCompany = c.getString(19);
        obj.insuranceExpireDate = c.getString(20);
        obj.shareFlag = c.getInt(21);
        obj.remove = c.getInt(22) != 0;
        obj.dirty = c.getInt(23) != 0;

        // The CarInfo object is built from the joined columns and attached to the vehicle.
        CarInfo info = new CarInfo(c.getInt(24));
        info.etag = c.getString(25);
        info.brand = c.getString(26);
        info.model = c.getString(27);
        info.variant = c.getString(28);
        info.type = c.getInt(29);
        info.fuel = c.getInt(30);
        info.year = c.getInt(31);
        info.displacement = c.getFloat(32);
        info.fuelCapacity = c.getFloat(33);
        info.horsepower = c.getFloat(34);
        info.avgRating = c.getFloat(35);
        info.locale = c.getString(36);
        info.comment = c.getString(37);
        obj.carInfo=info;

        return obj;
    }

    /**
     * Returns the forms on either side of an odometer reading for this vehicle, without
     * attachments or child rows. previous is the non-removed form with the highest odometer
     * strictly below score, and next is the one with the lowest odometer strictly above it. Ties
     * at the same odometer go to the later Date, and forms at exactly score are left out. Example:
     * forms at 900, 1000 and 1200 km with score 1000 give previous 900 and next 1200. A side with
     * no form is left unset.
     */
    public Inventory getNeighbourForms(int score, long carPropertyId) {
        Inventory forms=new Inventory(7);

        // Column order read below: No to kind, Id to startTime, Etag to place, CreateTime to
        // title, UpdateTime to memo, then Date, Odometer, Amount, Type, Payment, Title, Comment,
        // Location, LastModifiedUser and Dirty.
        Cursor c=db.rawQuery("SELECT No,Id,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Type," +
                             "Payment,Title,Comment,Location,LastModifiedUser,Dirty FROM CarForm WHERE Remove=0 AND CarPropertyId=" +
                             carPropertyId + " AND odometer<" + score + " ORDER BY odometer DESC,Date DESC LIMIT 1",
                             null);
        if(c.moveToNext()) {
            // A plain CarStatus is built whatever the Type, and endTime holds the vehicle id.
            CarStatus form = new CarStatus();
            form.endTime = carPropertyId;

            form.kind = c.getInt(0);
            form.startTime = c.getLong(1);
            form.place = c.getString(2);
            form.title = c.getString(3);
            form.memo = c.getString(4);
            form.timestamp = c.getString(5);
            form.score = c.getInt(6);
            form.distance=c.getDouble(7);
            form.level = c.getInt(8);
            form.count = c.getInt(9);
            form.label = c.getString(10);
            form.category =c.getString(11);
            form.owner = c.getString(12);
            form.location = c.getString(13);
            // Only a Dirty value of exactly 1 sets notifyEnabled, unlike readForm, where any
            // nonzero value does.
            if(c.getInt(14)==1)
                form.notifyEnabled = true;
            else
                form.notifyEnabled = false;

            forms.previous=form;
        }
        c.close();

        c=db.rawQuery("SELECT No,Id,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Type," +
                        "Payment,Title,Comment,Location,LastModifiedUser,Dirty FROM CarForm WHERE Remove=0 AND CarPropertyId=" +
                        carPropertyId + " AND odometer>" + score + " ORDER BY odometer ASC,Date DESC LIMIT 1",
                null);
        if(c.moveToNext()) {
            CarStatus form = new CarStatus();
            form.endTime = carPropertyId;

            form.kind = c.getInt(0);
            form.startTime = c.getLong(1);
            form.place = c.getString(2);
            form.title = c.getString(3);
            form.memo = c.getString(4);
            form.timestamp = c.getString(5);
            form.score = c.getInt(6);
            form.distance=c.getDouble(7);
            form.level = c.getInt(8);
            form.count = c.getInt(9);
            form.label = c.getString(10);
            form.category =c.getString(11);
            form.owner = c.getString(12);
            form.location = c.getString(13);
            if(c.getInt(14)==1)
                form.notifyEnabled = true;
            else
                form.notifyEnabled = false;

            forms.next=form;
        }
        c.close();

        return forms;
    }

    /**
     * Works like getNeighbourForms, but filters by comparing Date text against date instead of
     * odometer, while still ordering by odometer. previous is therefore the highest-odometer form
     * among those dated before date, not necessarily the closest in time, and next is the
     * lowest-odometer form among those dated after. Forms dated exactly at date are left out. The
     * text comparison orders correctly only when Date and date share one sortable format.
     */
    public Inventory getNeighbourFormsByDate(long propId, String date) {
        Inventory forms=new Inventory(7);

        Cursor c=db.rawQuery("SELECT No,Id,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Type," +
                             "Payment,Title,Comment,Location,LastModifiedUser,Dirty FROM CarForm WHERE Remove=0 AND CarPropertyId=" +
                             propId + " AND date<? ORDER BY odometer DESC,Date DESC LIMIT 1",
                             new String[]{String.valueOf(date)});
        if(c.moveToNext()) {
            CarStatus form = new CarStatus();
            form.endTime = propId;

            form.kind = c.getInt(0);
            form.startTime = c.getLong(1);
            form.place = c.getString(2);
            form.title = c.getString(3);
            form.memo = c.getString(4);
            form.timestamp = c.getString(5);
            form.score = c.getInt(6);
            form.distance=c.getDouble(7);
            form.level = c.getInt(8);
            form.count = c.getInt(9);
            form.label = c.getString(10);
            form.category =c.getString(11);
            form.owner = c.getString(12);
            form.location = c.getString(13);
            if(c.getInt(14)==1)
                form.notifyEnabled = true;
            else
                form.notifyEnabled = false;

            forms.previous=form;
        }
        c.close();

        c=db.rawQuery("SELECT No,Id,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Type," +
                        "Payment,Title,Comment,Location,LastModifiedUser,Dirty FROM CarForm WHERE Remove=0 AND CarPropertyId=" +
                        propId + " AND date>?  ORDER BY odometer ASC,Date DESC LIMIT 1",
                new String[]{String.valueOf(date)});
        if(c.moveToNext()) {
            CarStatus form = new CarStatus();
            form.endTime = propId;

            form.kind = c.getInt(0);
            form.startTime = c.getLong(1);
            form.place = c.getString(2);
            form.title = c.getString(3);
            form.memo = c.getString(4);
            form.timestamp = c.getString(5);
            form.score = c.getInt(6);
            form.distance=c.getDouble(7);
            form.level = c.getInt(8);
            form.count = c.getInt(9);
            form.label = c.getString(10);
            form.category =c.getString(11);
            form.owner = c.getString(12);
            form.location = c.getString(13);
            if(c.getInt(14)==1)
                form.notifyEnabled = true;
            else
                form.notifyEnabled = false;

            forms.next=form;
        }
        c.close();

        return forms;
    }

}
