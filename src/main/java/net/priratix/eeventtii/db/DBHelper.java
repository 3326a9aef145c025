/*
 * Creates and upgrades a local SQLite database file holding one table of tags, each row an
 * autoincrement integer id and a short uid text. Any version change drops the table and its rows,
 * then creates it again.
 */
package net.priratix.eeventtii.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static String TABLE_TAGS = "tags";
    public static String TAGS_ID = "id";
    public static String TAGS_UID = "uid";


    private static final String CREATE_TABLE_TAGS = "CREATE TABLE IF NOT EXISTS " + TABLE_TAGS + " (" +  TAGS_ID  + " INTEGER primary key autoincrement," +  TAGS_UID   + " VARCHAR(4) )";

    public DBHelper(Context context) {
        super(context, "fbf.db",null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TAGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
        onCreate(db);
    }
}
