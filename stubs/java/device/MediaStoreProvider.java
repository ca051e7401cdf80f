// Stand-in for the device's MediaStore (the system provider behind authority "media"). It keeps
// audio rows in an app-private SQLite db and answers queries on
// content://media/external/audio/media with the caller's projection, selection, arguments and
// sort order. Runs and tests register it through Robolectric and fill it from a CSV file such as
// stubs/media/tracks.csv, whose header row names the MediaStore columns.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MediaStoreProvider extends ContentProvider {

    private static final String DB = "media_stand_in.db";
    private static final String AUDIO = "audio";
    private static final int AUDIO_MEDIA = 1;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO_MEDIA);
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + AUDIO + " ("
                    + "_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                    + " duration INTEGER, _data TEXT, _size INTEGER, date_added INTEGER,"
                    + " is_music INTEGER NOT NULL DEFAULT 1, track INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Helper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) != AUDIO_MEDIA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getReadableDatabase().query(AUDIO, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == AUDIO_MEDIA ? "vnd.android.cursor.dir/audio" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only stand-in; fill it with fill(context, csv)");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    /**
     * Adds every row of the CSV file to the db of the given app context. The first line names the
     * columns; values hold no commas or quotes. Returns the number of rows added.
     */
    public static int fill(Context context, File csv) throws IOException {
        int rows = 0;
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try (BufferedReader in = Files.newBufferedReader(csv.toPath(), StandardCharsets.UTF_8)) {
            String[] columns = in.readLine().split(",", -1);
            db.beginTransaction();
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.isEmpty()) continue;
                    String[] fields = line.split(",", -1);
                    if (fields.length != columns.length) {
                        throw new IOException(csv + ": expected " + columns.length + " fields: " + line);
                    }
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < columns.length; i++) {
                        values.put(columns[i], fields[i]);
                    }
                    db.insertOrThrow(AUDIO, null, values);
                    rows++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
        return rows;
    }
}
