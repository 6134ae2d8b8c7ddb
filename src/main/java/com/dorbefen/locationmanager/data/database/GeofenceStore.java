/*
 * Stores geofences in SQLite through a process-wide singleton and answers lookups by identifier,
 * by distance around a point, and in bulk. Writes pass through toContentValues, which stores the
 * sine and cosine of latitude and longitude next to the raw coordinates, so getGeofencesNear can
 * test great-circle distance with plain arithmetic. Reads turn rows back into TSGeofence objects
 * through geofenceFromCursor. Each public operation fetches the database with getDatabase, which
 * reopens it if it was closed, and synchronizes on that database object. The add and remove calls,
 * removeAll and getAllGeofences first empty the shared errors list, so getErrors reports only the
 * failures of the latest such call.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Database DAO for Geofences
public class GeofenceStore {

    /**
     * Used only in getGeofencesNear to turn a distance in metres into a central angle in radians:
     * metres / 1000 / 6371.
     */
    private static long earthRadiusKm = 6371;

    /**
     * Cached handle. getDatabase replaces it whenever it is null or no longer open.
     */
    private SQLiteDatabase db;
    /**
     * Read without a lock in getInstance. createInstance checks it again under the class lock, so
     * at most one store is built.
     */
    private static GeofenceStore instance = null;

    /**
     * Holds the application context from createInstance, not the caller's context. DatabaseHelper
     * is opened with it on every reconnect.
     */
    private Context context;

    // Errors encountered with database operations.  Access via getErrors()
    private List<String> errors = new ArrayList<String>();

    /**
     * Degrees to radians. For example, 90 becomes π/2 ≈ 1.5708.
     */
    private static double toRadians(double deg) {
        return Math.PI * deg / 180.0;
    }

    /**
     * A fast path with no lock. Only when no instance exists yet does it fall through to the
     * synchronized createInstance.
     */
    public static GeofenceStore getInstance(Context context) {
        if(instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * Converts the current cursor row into a TSGeofence. The cursor must already be positioned on
     * a row. Integer flag columns count as true only when they hold exactly 1, so 0 or any other
     * number means false. The builder may throw TSGeofence.Exception, and every caller logs that
     * and skips the row.
     */
    private TSGeofence geofenceFromCursor(Cursor cursor) throws TSGeofence.Exception {
        boolean notifyOnEntry = (cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))) == 1);
        boolean notifyOnExit = (cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))) == 1);
        boolean notifyOnDwell = (cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))) == 1);

        return new TSGeofence.Builder()
                .setIdentifier(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))))
                .setRadius(cursor.getFloat(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))))
                .setLatitude(cursor.getDouble(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))))
                .setLongitude(cursor.getDouble(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))))
                .setExtras(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(Strings.clear("")))))
                .build();
    }

    /**
     * Besides the raw fields, it stores precomputed sin and cos of latitude and longitude, so the
     * distance query needs no trigonometry in SQL. A null extras object is stored as SQL NULL
     * rather than a string.
     */
    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getIdentifier());
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getRadius());
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getLatitude());
        values.put(StringDecoder.decode(Strings.clear("")), Math.sin(toRadians(geofence.getLatitude())));
        values.put(StringDecoder.decode(Strings.clear("")), Math.cos(toRadians(geofence.getLatitude())));
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getLongitude());
        values.put(StringDecoder.decode(Strings.clear("")), Math.sin(toRadians(geofence.getLongitude())));
        values.put(StringDecoder.decode(Strings.clear("")), Math.cos(toRadians(geofence.getLongitude())));
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getNotifyOnEntry());
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getNotifyOnExit());
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getNotifyOnDwell());
        values.put(StringDecoder.decode(Strings.clear("")), geofence.getLoiteringDelay());
        values.put(StringDecoder.decode(Strings.clear("")), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * The second null check under the class lock stops two threads that both passed the unlocked
     * check in getInstance from building two stores.
     */
    private static synchronized GeofenceStore createInstance(Context context) {
        if(instance == null) {
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True when the identifier query returns at least one row. The cursor is closed before
     * returning, and the method takes no lock of its own.
     */
    private boolean exists(String identifier) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query(
                StringDecoder.decode(Strings.clear("")),
                new String[] { StringDecoder.decode(Strings.clear("")) },
                StringDecoder.decode(Strings.clear("")),
                new String[] {identifier}, null, null, null, StringDecoder.decode(Strings.clear("")));

        boolean exists = (c.getCount() > 0);
        c.close();
        return exists;
    }

    private void clearErrors() {
        errors.clear();
    }

    /**
     * Lazily opens or reopens the writable database. If opening throws
     * SQLiteCantOpenDatabaseException, it only logs the error and leaves db as it was, so callers
     * get back whatever the field held before.
     */
    private SQLiteDatabase getDatabase() {
        if ((db == null) || (!db.isOpen())) {
            try {
                db = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecoder.decode(Strings.clear(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.decode(Strings.clear(""))), e);
            }
        }
        return db;
    }

    /**
     * Private so that instances come only from createInstance. It opens the database at once
     * instead of waiting for the first query.
     */
    private GeofenceStore(Context context) {
        this.context = context;
        getDatabase();
    }

    /**
     * Inserts each geofence inside one transaction and returns how many inserts produced a
     * positive row id. An existing row with the same identifier is deleted first, so the call acts
     * as an upsert. A SQLiteException on one item is recorded and the loop moves on. Because the
     * transaction is still marked successful, the rows that did insert are committed.
     */
    public int addGeofences(List<TSGeofence> geofences) {
        clearErrors();
        int n = 0;

        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = toContentValues(geofence);
                    String identifier = geofence.getIdentifier();
                    if (exists(identifier)) {
                        // removeGeofence clears the shared errors list. Errors already gathered in
                        // this batch are copied before the call and put back at the front
                        // afterwards, so earlier failures are not lost.
                        List<String> batchErrors = new ArrayList<String>(errors);
                        removeGeofence(identifier);
                        errors.addAll(0, batchErrors);
                    }
                    long rowId = db.insertOrThrow(StringDecoder.decode(Strings.clear("")), null, values);
                    if (rowId > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                        n++;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();

        }
        return n;
    }

    /**
     * Returns the live list, not a copy. The next call that clears errors will empty what the
     * caller holds.
     */
    public List<String> getErrors() {
        return errors;
    }

    // Great-circle query on the stored sine/cosine columns; distance is in metres.
    public List<TSGeofence> getGeofencesNear(double distance, double centerLatitude, double centerLongitude, int limit) {
        List<TSGeofence> geofences = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        double sinLatitude = Math.sin(toRadians(centerLatitude));
        double cosLatitude = Math.cos(toRadians(centerLatitude));
        double sinLongitude = Math.sin(toRadians(centerLongitude));
        double cosLongitude = Math.cos(toRadians(centerLongitude));
        // The distance turns into a threshold on the cosine of the central angle. For example,
        // 1000 m gives 1/6371 ≈ 0.000157 rad, and its cosine is ≈ 0.9999999877. A larger radius
        // gives a smaller cosine.
        double cosDistance = Math.cos(distance/1000/GeofenceStore.earthRadiusKm);

        String sql = StringDecoder.decode(Strings.clear(""))
                + sinLatitude
                + StringDecoder.decode(Strings.clear(""))
                + cosLatitude
                + StringDecoder.decode(Strings.clear(""))
                + cosLongitude
                + StringDecoder.decode(Strings.clear(""))
                + sinLongitude
                + StringDecoder.decode(Strings.clear(""))
                + StringDecoder.decode(Strings.clear(""))
                + StringDecoder.decode(Strings.clear(""))
                + cosDistance
                + StringDecoder.decode(Strings.clear(""))
                + limit;

        synchronized(db) {
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    try {
                        geofences.add(geofenceFromCursor(c));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
        return geofences;
    }

    /**
     * Replaces any row with the same identifier, then inserts. Returns true only when
     * insertOrThrow gives a positive row id. On a SQLiteException, rowId stays 0, so the result is
     * false and the message goes to errors.
     */
    public boolean addGeofence(TSGeofence geofence) {
        clearErrors();

        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            long rowId = 0;
            try {
                ContentValues values = toContentValues(geofence);
                // Reads the identifier back out of the built values instead of from the geofence.
                // The key used here matches the one toContentValues wrote.
                String identifier = values.get(StringDecoder.decode(Strings.clear(""))).toString();

                if (exists(identifier)) {
                    removeGeofence(identifier);
                }
                rowId = db.insertOrThrow(StringDecoder.decode(Strings.clear("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecoder.decode(Strings.clear("")) + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            return (rowId > 0);

        }
    }

    /**
     * Succeeds only when exactly one row was deleted. No match is logged as a warning and more
     * than one match as an error, and both add a message to errors and return false. Because it
     * clears errors first, a call from within addGeofences or addGeofence resets that call's error
     * list.
     */
    public boolean removeGeofence(String identifier) {
        clearErrors();
        int result = 0;

        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            result = db.delete(StringDecoder.decode(Strings.clear("")), StringDecoder.decode(Strings.clear("")), new String[]{identifier});
            if (result == 1) {
                TSLog.logger.info(TSLog.ok(identifier));
            } else {
                if (result == 0) {
                    errors.add(StringDecoder.decode(Strings.clear("")) + identifier + StringDecoder.decode(Strings.clear("")));
                    TSLog.logger.warn(TSLog.warn(StringDecoder.decode(Strings.clear("")) + identifier));
                } else {
                    errors.add(StringDecoder.decode(Strings.clear("")) + identifier + StringDecoder.decode(Strings.clear("")));
                    TSLog.logger.error(TSLog.error(StringDecoder.decode(Strings.clear("")) + identifier));
                }
            }

        }

        return (result == 1);
    }

    /**
     * Returns the integer in the first column of the first row of a fixed query. The cursor is
     * closed in the finally block even though the result is returned from inside the try.
     */
    public int count() {
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        String sql = StringDecoder.decode(Strings.clear(""));
        synchronized(db) {
            try {
                c = db.rawQuery(sql, null);
                c.moveToFirst();
                return c.getInt(0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
    }

    /**
     * Looks at only the first matching row. It returns null both when no row matches and when that
     * row fails to build into a TSGeofence. The failure case is logged.
     */
    public TSGeofence getGeofence(String identifier) {
        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            Cursor c = null;
            try {
                c = db.query(StringDecoder.decode(Strings.clear("")), null, StringDecoder.decode(Strings.clear("")),
                        new String[]{identifier}, null, null, null, StringDecoder.decode(Strings.clear("")));
                if (c.moveToFirst()) {
                    TSGeofence geofence = null;
                    try {
                        geofence = geofenceFromCursor(c);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                    return geofence;
                } else {
                    return null;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
    }

    /**
     * Calls delete with no where clause, which removes every row. It returns true whenever delete
     * reports a count of zero or more, including when the table was already empty.
     */
    public boolean removeAll() {
        clearErrors();
        boolean result = false;

        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            int n = db.delete(StringDecoder.decode(Strings.clear("")), null, null);
            result = (n >= 0);
            if (n >= 0) {
                TSLog.logger.info(StringDecoder.decode(Strings.clear("")));
            } else {
                errors.add(StringDecoder.decode(Strings.clear("")));
                TSLog.logger.error(TSLog.error(StringDecoder.decode(Strings.clear(""))));
            }

        }
        return result;
    }



    /**
     * Reads every row with no filter or ordering. Rows the builder rejects are logged and skipped,
     * so the list may be shorter than count().
     */
    public List<TSGeofence> getAllGeofences() {
        clearErrors();
        List<TSGeofence> geofences =  new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            Cursor c = null;
            try {
                c = db.query(false, StringDecoder.decode(Strings.clear("")), null, null, null, null, null, null, null);

                while (c.moveToNext()) {
                    try {
                        geofences.add(geofenceFromCursor (c));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
                return geofences;
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
    }
}
