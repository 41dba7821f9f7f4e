/*
 * Reads and writes one account's favorites table through FavoritesDbHelper, which keeps a database
 * file per account id. queryFavorites returns an open Cursor that the caller closes. addFavorite
 * and removeFavorite each run one statement in a transaction; an SQLiteException is printed and
 * rolled back instead of thrown.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class FavoritesDao
{
    private FavoritesDbHelper helper;
    private int accountId;

    public FavoritesDao(int accountId, Context context) {
        helper = new FavoritesDbHelper(accountId, context);
        this.accountId = accountId;
    }

    public Cursor getAllFavorites() {
        // A null keyword adds no WHERE clause, so every row comes back sorted by name.
        return queryFavorites(null);
    }

    public Cursor queryFavorites(String keyword) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Android cursor adapters need a column named _id, hence the alias on TBID.
        String query = "SELECT TBID AS _id, NAME, TYPE FROM favorites";
        if (keyword != null) {
            // Keyword "50%" becomes the pattern '%50\%%', where the ESCAPE clause makes \% a
            // literal percent sign. Both sides are upper-cased, so matching ignores letter case.
            keyword = keyword.replace("%", "\\%");
            query += " WHERE UPPER(NAME) LIKE " + SqlUtil.quoteString("%" + keyword.toUpperCase() + "%") + " ESCAPE '\\'";
        }
        query += " ORDER BY UPPER(NAME) ASC";
        return db.rawQuery(query, null);
    }

    public void addFavorite(int tbId, String name, String type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Inserts only when no row has the same tbId and type, so repeated calls leave one
            // row, and the name of an existing row is not updated. The column's INTEGER affinity
            // stores the quoted tbId as an integer.
            db.execSQL("INSERT INTO " + FavoritesDbHelper.FavoriteTables.TABLE_FAVORITES + "(" +
                    FavoritesDbHelper.FavoriteColumns.FAVORITE_TB_ID + "," +
                    FavoritesDbHelper.FavoriteColumns.FAVORITE_NAME + "," +
                    FavoritesDbHelper.FavoriteColumns.FAVORITE_TYPE + ") SELECT * FROM (SELECT " +
                    SqlUtil.quoteString(Integer.toString(tbId)) + "," + SqlUtil.quoteString(name) + "," + SqlUtil.quoteString(type) + ") AS tmp " +
                    "WHERE NOT EXISTS ( " +
                    "SELECT " + FavoritesDbHelper.FavoriteColumns.FAVORITE_TB_ID + "," +
                    FavoritesDbHelper.FavoriteColumns.FAVORITE_TYPE +
                    " FROM " + FavoritesDbHelper.FavoriteTables.TABLE_FAVORITES +
                    " WHERE " + FavoritesDbHelper.FavoriteColumns.FAVORITE_TB_ID + " = " + tbId + " AND " + FavoritesDbHelper.FavoriteColumns.FAVORITE_TYPE + " = " + SqlUtil.quoteString(type) + ") LIMIT 1");
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls the statement back.
            db.endTransaction();
        }

    }

    public void removeFavorite(int tbId, String type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "DELETE FROM favorites WHERE TBID = " + tbId +
                    " AND TYPE = " + SqlUtil.quoteString(type);

            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }
}
