/*
 * Stores the client credentials and the user's tokens in two SQLite tables behind one process-wide
 * instance. Every save goes through replaceRow, which clears the table and inserts the new row in
 * one transaction, so a table never holds more than one row. Reads return the first row's column,
 * or null. The public methods are synchronized on the single instance, so calls from different
 * threads don't interleave.
 */
package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the client credentials and the user's auth tokens, one row each.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "warply.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_CLIENT = "client";
    private static final String TABLE_AUTH = "auth";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";

    private static WarplyDBHelper sInstance;

    /**
     * Builds the one instance lazily from the application context. The first caller's context is
     * used; later contexts are ignored.
     */
    public static synchronized WarplyDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WarplyDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the way in. SQLiteOpenHelper opens the file only on the first
     * get...Database call.
     */
    private WarplyDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables have no key or constraints; the one-row rule comes only from replaceRow.
        db.execSQL("CREATE TABLE " + TABLE_CLIENT + " (" + CLIENT_ID + " TEXT, " + CLIENT_SECRET + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (" + ACCESS_TOKEN + " TEXT, " + REFRESH_TOKEN + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces both credentials together. A null argument is stored as SQL NULL, which
     * getClientValue returns as null.
     */
    public synchronized void saveClientAccess(String clientId, String clientSecret) {
        ContentValues values = new ContentValues();
        values.put(CLIENT_ID, clientId);
        values.put(CLIENT_SECRET, clientSecret);
        replaceRow(TABLE_CLIENT, values);
    }

    public synchronized void saveAuthAccess(String accessToken, String refreshToken) {
        ContentValues values = new ContentValues();
        values.put(ACCESS_TOKEN, accessToken);
        values.put(REFRESH_TOKEN, refreshToken);
        replaceRow(TABLE_AUTH, values);
    }

    /**
     * @param column client_id or client_secret
     */
    public synchronized String getClientValue(String column) {
        return getValue(TABLE_CLIENT, column);
    }

    /**
     * @param column access_token or refresh_token
     */
    public synchronized String getAuthValue(String column) {
        return getValue(TABLE_AUTH, column);
    }

    /**
     * Clears the tokens only; the client credentials stay stored.
     */
    public synchronized void deleteAuth() {
        getWritableDatabase().delete(TABLE_AUTH, null, null);
    }

    public synchronized void deleteClient() {
        getWritableDatabase().delete(TABLE_CLIENT, null, null);
    }

    private void replaceRow(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the insert commit together. If anything throws first, endTransaction runs
        // without setTransactionSuccessful and rolls back, so the old row stays.
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The value of the stored row, or null when nothing is stored.
     */
    private String getValue(String table, String column) {
        // The limit of "1" reads only the first row, and try-with-resources closes the cursor on
        // every path. column must name a column of the table, or the query throws.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{column}, null, null, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
