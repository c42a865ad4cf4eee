package de.dorrovia.dailypower.infomessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Handles database request to store a info message object
 */

public class InfoMessageDbManager extends SQLiteOpenHelper {

    // CONSTANTS
    private static final String DATABASE_NAME = "de.example.dailypower.INFO_MESSAGES";
    /**
     * Changing this number triggers onUpgrade, which drops the table and loses every stored info
     * message.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "info_messages";

    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_CONTENT = "content";

    private static final String DESC = " DESC";

    public InfoMessageDbManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // ###### DATABASE METHODS ######

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create info message table
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_STATE + " INTEGER,"
                + COLUMN_DATE + " DATE PRIMARY KEY,"
                + COLUMN_TITLE + " TEXT NOT NULL,"
                + COLUMN_CONTENT + " TEXT NOT NULL);";
        // Date is the primary key, so only one message per date can be stored. A null title or
        // content makes the insert fail.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delete table and create it again
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Nothing is migrated. Every stored message is discarded on any version change.
        onCreate(db);
    }

    // ######## HANDLE INFO MESSAGES ########

    /**
     * Saves info message into database
     *
     * @param infoMessage The info message that will be saved into the database
     */
    public void saveInfoMessage(InfoMessage infoMessage) {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails. A second
        // message for a date already stored is therefore silently dropped, and the first one is
        // kept. The connection is closed after every insert.
        writeInfoMessagesIntoDB(db, infoMessage);
    }

    /**
     * Writes the info message into local database
     *
     * @param db   database
     * @param info info message that will be written
     */
    private void writeInfoMessagesIntoDB(SQLiteDatabase db, InfoMessage info) {
        // Write info message into db
        db.insert(TABLE_NAME, null, getContentValues(info));

        // Close db connection
        db.close();
    }

    /**
     * Get content values for one info message.
     *
     * @param info info message for which the content values will be returned
     * @return Content values for this info message
     */
    private ContentValues getContentValues(InfoMessage info) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, info.getState());
        values.put(COLUMN_DATE, info.getDate());
        values.put(COLUMN_TITLE, info.getTitle());
        values.put(COLUMN_CONTENT, info.getContent());

        return values;
    }

    /**
     * Deletes info message
     *
     * @param date date of the info message
     */
    public void deleteInfoMessage(String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Date is the primary key, so this removes at most one row; an unknown date deletes
        // nothing.
        db.delete(TABLE_NAME, COLUMN_DATE + " = ?", new String[]{date});
        db.close();
    }

    /**
     * Returns all info messages that are stored in the database
     *
     * @return All info messages in database
     */
    public ArrayList<InfoMessage> getAllInfoMessages() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Rows sort by the stored date value. Newest-first holds only if the date strings sort in
        // time order, as year-month-day text does.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_DATE + DESC);
        return loadCursorIntoList(db, cursor);
    }

    /**
     * Returns all info messages from cursor
     *
     * @param db     database from which the info messages are loaded
     * @param cursor cursor that is used to load info messages
     * @return all info messages in the cursor
     */
    private ArrayList<InfoMessage> loadCursorIntoList(SQLiteDatabase db, Cursor cursor) {
        ArrayList<InfoMessage> infoMessageList = new ArrayList<>();

        // Get all infos from cursor
        if (cursorHasSomeEntries(cursor)) {
            getAllInfoMessagesFromCursor(cursor, infoMessageList);
        }

        // Close cursor and db connection
        cursor.close();
        // Cursor and database are both closed here, so callers get a plain list with nothing left
        // open.
        db.close();

        return infoMessageList;
    }

    /**
     * @param cursor cursor that is checked if it has some entries
     * @return True if cursor has some entries, false otherwise
     */
    private boolean cursorHasSomeEntries(Cursor cursor) {
        // moveToFirst returns false on an empty result, which leaves the returned list empty.
        return cursor.moveToFirst();
    }

    /**
     * Adds all info messages from cursor to info message list
     *
     * @param cursor              all info messages that should be added to the list
     * @param infoMessageList     list to which all info messages should be added
     */
    private void getAllInfoMessagesFromCursor(Cursor cursor, ArrayList<InfoMessage> infoMessageList) {
        // Loop to get all info messages
        do {
            // The cursor already sits on the first row from moveToFirst, so the do-while reads
            // that row before advancing.
            InfoMessage info = createNewInfoMessage(cursor);
            infoMessageList.add(info);
        } while (cursor.moveToNext());
    }

    /**
     * Creates a new info message from the cursor
     *
     * @param cursor cursor that is used to create new info message
     * @return new Info message object
     */
    private InfoMessage createNewInfoMessage(Cursor cursor) {
        // These indexes follow the column order in CREATE TABLE (state, date, title, content),
        // because the query selects all columns.
        return new InfoMessage(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3));
    }

}
