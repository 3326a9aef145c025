/*
 * Wraps the tag table created by DBHelper with insert, delete and list operations. Each call opens
 * the database, works on it and closes it before returning, so no connection stays open between
 * calls. Rows come back as maps keyed by the column names.
 */
package net.priratix.eeventtii.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class DataSource {

    /**
     * Holds the row count of the last delete and is shared by both delete methods.
     */
    int result = -1;
    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    private String[] COLUMNS_TAGS ={ DBHelper.TAGS_ID,DBHelper.TAGS_UID};

    public DataSource(Context context){
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    public void insertTag(String uid) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.TAGS_UID,uid);
        db = dbHelper.getWritableDatabase();
        db.insert(DBHelper.TABLE_TAGS, null, values);
        db.close();
    }


    public int deleteAllTags(){
        db    = dbHelper.getWritableDatabase();
        // The where clause "1" is true for every row, so SQLite removes all rows and the call
        // returns how many were deleted.
        result = db.delete(DBHelper.TABLE_TAGS , "1", null);
        db.close();
        return result;
    }
    public int deleteTag(String uid){
        db    = dbHelper.getWritableDatabase();
        // a null uid matches no row
        String where = uid == null ? "0" : DBHelper.TAGS_UID + " = ?";
        String[] whereArgs = uid == null ? null : new String[]{uid};
        result = db.delete(DBHelper.TABLE_TAGS , where , whereArgs);
        db.close();
        return result;
    }

    public ArrayList<HashMap<String, String>> getAllTags() {
        db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        Cursor cursor = db.query(DBHelper.TABLE_TAGS,COLUMNS_TAGS, null, null, null, null, null);

        // On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            HashMap<String, String> map = cursorToTag(cursor);
            list.add(map);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
        return list;
    }


    private HashMap<String, String> cursorToTag(Cursor cursor) {
        HashMap<String, String> map = new HashMap<>();
        map.put(DBHelper.TAGS_ID, cursor.getString(cursor.getColumnIndex(DBHelper.TAGS_ID)));
        map.put(DBHelper.TAGS_UID,cursor.getString(cursor.getColumnIndex(DBHelper.TAGS_UID)));
        return map;
    }
}
