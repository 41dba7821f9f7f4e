/*
 * Opens the favorites SQLite database in a file per account, for example "7_favorites.db" for
 * account 7, and creates its single table of tbId, name and type on first open. The table has no
 * key or unique constraint, so keeping one row per tbId and type pair depends on FavoritesDao's
 * insert.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritesDbHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "favorites.db";
    private static final int INITIAL_VERSION = 1;
    private static final int CURRENT_VERSION = INITIAL_VERSION;

    public FavoritesDbHelper(int accountId, Context context) {
        super(context, accountId + "_" + DB_NAME, null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("Create Favorites database");
        db.execSQL("CREATE TABLE " + FavoriteTables.TABLE_FAVORITES + " (" +
                FavoriteColumns.FAVORITE_TB_ID + " INTEGER NOT NULL," +
                FavoriteColumns.FAVORITE_NAME + " TEXT NOT NULL," +
                FavoriteColumns.FAVORITE_TYPE + " TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * These names are shared with FavoritesDao's SQL.
     */
    interface FavoriteTables
    {
        String TABLE_FAVORITES = "favorites";
    }

    interface FavoriteColumns
    {
        String FAVORITE_TB_ID = "tbId";
        String FAVORITE_NAME = "name";
        String FAVORITE_TYPE = "type";
    }
}
