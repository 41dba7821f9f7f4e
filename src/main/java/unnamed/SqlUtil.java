/*
 * Quotes a string as an SQL literal: O'Neil gives 'O''Neil', and null or empty gives ''.
 */
package unnamed;

public class SqlUtil
{
    public static String quoteString(String s) {
        if (s != null && s.length() > 0) {
            // Escape apostrophes, enclose in apostrophes
            s = "'" + s.replace("'", "''") + "'";
        } else
            s = "''";
        return s;
    }
}
