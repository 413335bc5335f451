/*
 * Persists string key-value pairs in one SQLite table managed by an SQLiteOpenHelper. Each
 * instance opens its readable and writable database handles on first use and closes them when
 * finalized. getString looks a value up by key, and putString inserts a row, with the table's
 * conflict rule turning a repeated key into a replacement.
 */
package baidu.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Sqlite KV store
 *
 */
public final class SqliteKvStore {

    public static class KvDbHelper extends SQLiteOpenHelper {

        public KvDbHelper(Context context) {
            super(context, "db_bd_action_kv.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String tb_key = "tb_bd_action_kv_str";
            StringBuilder sb = new StringBuilder();
            // Because k is UNIQUE with ON CONFLICT REPLACE, inserting an existing key deletes the
            // old row and inserts the new one, so the table holds at most one value per key.
            sb.append("create table if not exists ").append(tb_key).append(" (")
                    .append("k text UNIQUE on conflict replace")
                    .append(", v text")
                    .append(")");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops every stored pair on a version change; the version passed to the constructor
            // is 1.
            db.execSQL("DROP TABLE IF EXISTS tb_bd_action_kv_str");
            // create table
            onCreate(db);
        }
    }

    public SQLiteDatabase readableDb;
    public SQLiteDatabase writableDb;
    public KvDbHelper dbHelper;

    public SqliteKvStore(Context context) {

        this.dbHelper = new KvDbHelper(context);

        // Write-ahead logging lets reads and writes on separate connections run at the same time.
        this.dbHelper.setWriteAheadLoggingEnabled(true);
    }

    public final SQLiteDatabase getReadableDb() {
        if (this.readableDb == null) {
            this.readableDb = this.dbHelper.getReadableDatabase();
        }
        return this.readableDb;
    }

    public final SQLiteDatabase getWritableDb() {
        if (this.writableDb == null) {
            this.writableDb = this.dbHelper.getWritableDatabase();
        }
        return this.writableDb;
    }

    /**
     * Returns null when no row matches the key; the cursor is closed before the method returns.
     */
    public String getString(String key) {
        Cursor cursor = this.getReadableDb().rawQuery("select v from tb_bd_action_kv_str where k=?",
                new String[]{key});

        String v = null;
        if (cursor.moveToFirst()) {
            v = cursor.getString(cursor.getColumnIndexOrThrow("v"));
        }
        cursor.close();

        return v;
    }

    public boolean putString(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        // insert returns -1 on failure, which becomes false here; KeyValueStore ignores this
        // result.
        return (this.getWritableDb().insert("tb_bd_action_kv_str", null, cv) != -1L);
    }

    @Override
    public void finalize() throws Throwable {
        if (this.readableDb != null) {
            this.readableDb.close();
        }

        if (this.writableDb != null) {
            this.writableDb.close();
        }

        super.finalize();
    }
}
