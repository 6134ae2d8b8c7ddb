/*
 * Opens the app's SQLite database through one shared SQLiteOpenHelper and creates or migrates its
 * schema. Every database name, SQL statement, log tag and log message here is a literal passed
 * through Strings.clear and then StringDecoder.decode at the point of use, so the statements only
 * take shape at run time. getInstance hands out the single helper built on the application
 * context. The Android framework then calls onCreate, onUpgrade or onDowngrade when the version
 * stored on disk differs from DATABASE_VERSION.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this value with the stored version to choose a callback. With it
     * at 4, onUpgrade's cases 1 to 3 cover every older version.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Holds the shared helper, which createInstance builds on first use.
     */
    private static DatabaseHelper instance                  = null;

    public static final String SQL_CREATE_LOCATIONS         = StringDecoder.decode(Strings.clear(""));
    public static final String SQL_CREATE_SAMPLES           = StringDecoder.decode(Strings.clear(""));

    private static final String SQL_DROP_TABLES             = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_1               = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_2               = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_3               = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_4               = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_5               = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_6               = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_7               = StringDecoder.decode(Strings.clear(""));
    private static final String SQL_UPGRADE_8               = StringDecoder.decode(Strings.clear(""));

    private DatabaseHelper(Context context) {
        // A null cursor factory makes SQLiteOpenHelper use its default cursor type.
        super(context, StringDecoder.decode(Strings.clear("")), null, DATABASE_VERSION);
    }

    /**
     * Checks the field without a lock and only enters the synchronized createInstance while it is
     * still null. Passing the application context keeps the helper from holding an Activity.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Synchronized on the class and re-checks the field, so two threads that both pass
     * getInstance's first check still build only one helper.
     */
    private static synchronized DatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs for a new database and again at the end of every downgrade.
        db.execSQL(StringDecoder.decode(Strings.clear("")));
        db.execSQL(StringDecoder.decode(Strings.clear("")));
        TSLog.logger.debug(StringDecoder.decode(Strings.clear("")));
        TSLog.logger.debug(StringDecoder.decode(Strings.clear("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Switches on the target version and falls through. A downgrade to 1 runs both statements,
        // a downgrade to 2 runs only the second, and a downgrade to 3 runs neither; onCreate's
        // statements then run on the same database.
        switch (newVersion) {
            case 1:
                db.execSQL(StringDecoder.decode(Strings.clear("")));
            case 2:
                db.execSQL(StringDecoder.decode(Strings.clear("")));
                break;
        }
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecoder.decode(Strings.clear("")), StringDecoder.decode(Strings.clear("")) + oldVersion + StringDecoder.decode(Strings.clear("")) + newVersion);
        // The cases fall through with no break until case 3, so an old version runs its own step
        // and every later one. From 1 all steps run, from 2 the case 2 and case 3 steps run, and
        // from 3 only case 3 runs.
        switch (oldVersion) {
            case 1:
                db.execSQL(StringDecoder.decode(Strings.clear("")));
            case 2:
                // A failure here is only logged, so the case 3 steps still run after it.
                try {
                     db.execSQL(StringDecoder.decode(Strings.clear("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoder.decode(Strings.clear("")), StringDecoder.decode(Strings.clear("")) + e.getMessage());
                }
            case 3:
                // Unlike the next statement, a failure here is not caught, so it leaves onUpgrade
                // and ends the migration.
                db.execSQL(StringDecoder.decode(Strings.clear("")));
                try {
                    db.execSQL(StringDecoder.decode(Strings.clear("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoder.decode(Strings.clear("")), StringDecoder.decode(Strings.clear("")) + e.getMessage());
                }
                break;
         }
    }
}
