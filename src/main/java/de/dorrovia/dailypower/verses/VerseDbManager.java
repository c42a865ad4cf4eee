/*
 * Keeps downloaded verses in a local SQLite table keyed by date and serves them back as Verse
 * lists. Saving runs on a background AsyncTask over its own connection and tells a listener when
 * done. Rows that already exist are updated without touching the user's favorite flag. Every read
 * query goes through loadCursorIntoList, which builds Verses from column positions and then closes
 * both the cursor and the helper's database. The favorite flag is stored as the text "true" or
 * "false", and every favorite filter compares against that string.
 */
package de.dorrovia.dailypower.verses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import de.dorrovia.dailypower.dates.DateManager;

import java.util.ArrayList;
import java.util.List;

public class VerseDbManager extends SQLiteOpenHelper {

    private static final String COLUMN_AUTHOR_ID = "authorId";
    private static final String COLUMN_AUTHOR = "author";
    private static final String COLUMN_TRANSLATION = "translation";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_CONTENT = "content";
    private static final String COLUMN_REFERENCE = "reference";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_IMAGE = "image";
    private static final String COLUMN_FAVORITE = "favorite";

    private static final String TABLE_NAME = "verses";
    private static final String DATABASE_NAME = "de.example.dailypower.VERSES";
    private static final String DESC = " DESC";
    /**
     * Any change of this number runs onUpgrade, which drops the table, so all stored verses and
     * favorite flags are lost.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Used as a day span in getRecentVerses and as a row limit in getFavoriteVerses.
     */
    static final int AMOUNT_OF_VERSES_TO_LOAD = 10;

    public VerseDbManager(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Date is the primary key, so there is at most one verse per date. The column order here
        // is the order createNewVerse reads by index, because the queries select all columns.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_DATE + " DATE PRIMARY KEY," +
                COLUMN_CONTENT + " TEXT NOT NULL," +
                COLUMN_REFERENCE + " TEXT NOT NULL," +
                COLUMN_IMAGE + " TEXT," +
                COLUMN_STATE + " INTEGER NOT NULL," +
                COLUMN_TRANSLATION + " TEXT," +
                COLUMN_AUTHOR + " TEXT," +
                COLUMN_AUTHOR_ID + " TEXT NOT NULL," +
                COLUMN_FAVORITE + " TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so the listener is called on the main thread only after every verse is written.
     */
    public void saveVerses(final List<Verse> serverVerses, final VersesSavedListener versesSavedListener) {
        new AsyncTask<Void, Void, Void>() {

            private SQLiteDatabase db;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Opened before the background work and closed only after the listener has run. It
                // is a connection of its own, so a query that closes the helper's database meanwhile
                // leaves it open.
                db = SQLiteDatabase.openDatabase(getWritableDatabase().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                writeVersesIntoDB(db, serverVerses);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                versesSavedListener.onVersesSaved();
                db.close();
            }
        }.execute();
    }

    /**
     * Tries an insert first. If the date already exists, the primary key makes insertOrThrow
     * throw, and the same values are used to update that row instead.
     */
    private void writeVersesIntoDB(final SQLiteDatabase db, final List<Verse> serverVerses) {
        for (Verse verse : serverVerses) {
            ContentValues contentValues = getContentValues(verse);
            try {
                insertVerse(db, contentValues);
            } catch (SQLException e) {
                // Removed so that an update from server data keeps the favorite flag the user set
                // on the existing row.
                contentValues.remove(COLUMN_FAVORITE);
                updateVerse(db, contentValues);
            }
        }
    }

    private ContentValues getContentValues(final Verse verse) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_DATE, verse.getDate());
        contentValues.put(COLUMN_CONTENT, verse.getContent());
        contentValues.put(COLUMN_REFERENCE, verse.getReference());
        contentValues.put(COLUMN_IMAGE, verse.getImage());
        contentValues.put(COLUMN_STATE, verse.getState());
        contentValues.put(COLUMN_TRANSLATION, verse.getTranslation());
        contentValues.put(COLUMN_AUTHOR, verse.getAuthor());
        contentValues.put(COLUMN_AUTHOR_ID, verse.getAuthorId());
        // New rows always start as not favorite.
        contentValues.put(COLUMN_FAVORITE, Boolean.toString(false));
        return contentValues;
    }

    private void insertVerse(final SQLiteDatabase db, final ContentValues contentValues) throws SQLException {
        db.insertOrThrow(TABLE_NAME, null, contentValues);
    }

    private void updateVerse(final SQLiteDatabase db, final ContentValues contentValues) {
        // ContentValues.get returns an Object, so the date is turned into a string to bind as the
        // key argument.
        db.update(TABLE_NAME, contentValues, COLUMN_DATE + " = ?", new String[]{String.valueOf(contentValues.get(COLUMN_DATE))});
    }

    /**
     * Writes only the favorite column of the row with the verse's date and closes the database. A
     * null date matches no row.
     */
    void updateFavorite(final Verse verse) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COLUMN_FAVORITE, Boolean.toString(verse.isFavorite()));
        db.update(TABLE_NAME, values, COLUMN_DATE + " = ?", new String[]{verse.getDate()});
        db.close();
    }

    /**
     * Returns verses dated before the given date and no earlier than ten days before it, newest
     * first. Because date is the key, this is at most ten rows.
     */
    ArrayList<Verse> getRecentVerses(final String date) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return loadCursorIntoList(db, db.query(
                TABLE_NAME,
                null,
                COLUMN_DATE + " < ?" +
                        "AND " +
                        COLUMN_DATE + " >= ?",
                new String[]{date, createOlderDate(date)},
                null,
                null,
                COLUMN_DATE + DESC));
    }

    /**
     * Gives a list of zero or one verse, since date is the primary key.
     */
    ArrayList<Verse> getVerseForDate(String date) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return loadCursorIntoList(db, db.query(
                TABLE_NAME,
                null,
                COLUMN_DATE + " = ?",
                new String[]{date},
                null,
                null,
                COLUMN_DATE + DESC));
    }

    private String createOlderDate(final String date) {
        return new DateManager().createDaysEarlier(date, AMOUNT_OF_VERSES_TO_LOAD);
    }

    /**
     * Returns at most ten favorites dated before the given date, newest first. Passing the date of
     * the last row returned gives the next ten.
     */
    ArrayList<Verse> getFavoriteVerses(final String date) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return loadCursorIntoList(db, db.query(
                TABLE_NAME,
                null,
                COLUMN_DATE + " < ? AND " +
                        COLUMN_FAVORITE + " = ?",
                new String[]{date, "true"},
                null,
                null,
                COLUMN_DATE + DESC,
                String.valueOf(AMOUNT_OF_VERSES_TO_LOAD)));
    }

    ArrayList<Verse> getAllFavoriteVerses() {
        final SQLiteDatabase db = this.getReadableDatabase();
        return loadCursorIntoList(db, db.query(
                TABLE_NAME,
                null,
                COLUMN_FAVORITE + " = ?",
                new String[]{"true"},
                null,
                null,
                COLUMN_DATE + DESC));
    }

    /**
     * The search text is bound twice and wrapped in '%' inside SQL, so it still goes in as a
     * parameter. Any '%' or '_' in it acts as a wildcard. Only verses up to today's date are
     * returned.
     */
    ArrayList<Verse> getVersesForSearchQuery(final String query, final boolean considerFavoritesOnly) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return loadCursorIntoList(db, db.query(
                TABLE_NAME,
                null,
                "((" + COLUMN_CONTENT + " LIKE '%'||?||'%') OR " +
                        "(" + COLUMN_REFERENCE + " LIKE '%'||?||'%')) AND " +
                        COLUMN_DATE + " <= ?" +
                        favoritesClause(considerFavoritesOnly),
                new String[]{query, query, new DateManager().getTodaysDate()},
                null,
                null,
                COLUMN_DATE + DESC));
    }

    public void deleteAllVerses() {
        final SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Compares with the literal 'true' because the favorite column stores booleans as text.
     */
    private String favoritesClause(boolean considerFavoritesOnly) {
        if (considerFavoritesOnly) {
            return " AND " + COLUMN_FAVORITE + " = 'true'";
        } else {
            return "";
        }
    }

    /**
     * An empty cursor gives an empty list. The cursor and database are always closed here, so each
     * query method leaves the helper's database closed.
     */
    private ArrayList<Verse> loadCursorIntoList(SQLiteDatabase db, Cursor cursor) {
        final ArrayList<Verse> verses = new ArrayList<>();
        if (cursorHasSomeEntries(cursor)) {
            getAllVersesFromCursor(cursor, verses);
        }
        cursor.close();
        db.close();
        return verses;
    }

    private boolean cursorHasSomeEntries(Cursor cursor) {
        // Moves to the first row and reports whether one exists, which is the loop's precondition
        // in getAllVersesFromCursor.
        return cursor.moveToFirst();
    }

    private void getAllVersesFromCursor(Cursor cursor, final ArrayList<Verse> verses) {
        do {
            final Verse verse = createNewVerse(cursor);
            verses.add(verse);
        } while (cursor.moveToNext());
    }

    /**
     * Indexes 0 to 8 follow the column order of onCreate. Boolean.parseBoolean gives true only for
     * "true", ignoring case, and false for anything else, including null.
     */
    private Verse createNewVerse(final Cursor cursor) {
        return new Verse
                .VerseBuilder()
                .date(cursor.getString(0))
                .content(cursor.getString(1))
                .reference(cursor.getString(2))
                .image(cursor.getString(3))
                .state(cursor.getInt(4))
                .translation(cursor.getString(5))
                .author(cursor.getString(6))
                .authorId(cursor.getString(7))
                .favorite(Boolean.parseBoolean(cursor.getString(8)))
                .build();
    }

    /**
     * Called on the main thread once saveVerses has written all rows, just before its connection
     * is closed.
     */
    public interface VersesSavedListener {
        void onVersesSaved();
    }
}
