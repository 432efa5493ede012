/*
 * Builds a WHERE clause and its arguments in parallel. Each condition appends SQL with ?
 * placeholders to selection, and adds the matching values, in the same order, to selectionArgs.
 * Conditions are joined only by explicit and() or or() calls, so a subclass must put one between
 * two conditions. The pair is read through getSelection and getSelectionArgs, or used directly by
 * delete.
 */
package base;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a WHERE clause whose values travel as "?" arguments.
 */
public abstract class RecordSelection {
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    protected abstract Uri getContentUri();

    /**
     * "=" for one value, "IN (...)" for several, "IS NULL" for a lone null.
     */
    protected void addCondition(String column, Object[] value) {
        // A null array and a one-element array holding null both become IS NULL, since = NULL
        // never matches in SQL.
        if (value == null || (value.length == 1 && value[0] == null)) {
            selection.append(column).append(" IS NULL");
        } else if (value.length == 1) {
            selection.append(column).append("=?");
            selectionArgs.add(String.valueOf(value[0]));
        } else {
            selection.append(column).append(" IN (");
            // Example: values {3, 5} append "person_id IN (?,?)" and add "3" and "5" as arguments.
            for (int i = 0; i < value.length; i++) {
                selection.append(i == 0 ? "?" : ",?");
                selectionArgs.add(String.valueOf(value[i]));
            }
            selection.append(")");
        }
    }

    protected void addIntCondition(String column, Integer[] value) {
        addCondition(column, value);
    }

    /**
     * Matches values that contain any of the given strings.
     */
    protected void addStringCondition(String column, String[] value) {
        selection.append("(");
        for (int i = 0; i < value.length; i++) {
            selection.append(i == 0 ? "" : " OR ").append(column).append(" LIKE ?");
            // Each value is wrapped in % so it matches anywhere in the column. The group is
            // parenthesized so its ORs do not mix with surrounding ANDs. Example: {"ab","c"} gives
            // (alias LIKE ? OR alias LIKE ?) with %ab% and %c%.
            selectionArgs.add("%" + value[i] + "%");
        }
        selection.append(")");
    }

    /**
     * Matches values below the given one.
     */
    protected void addLongCondition(String column, long value) {
        selection.append(column).append("<?");
        selectionArgs.add(String.valueOf(value));
    }

    public RecordSelection and() {
        selection.append(" AND ");
        return this;
    }

    public RecordSelection or() {
        selection.append(" OR ");
        return this;
    }

    protected Object[] longArgs(long... value) {
        Long[] args = new Long[value.length];
        for (int i = 0; i < value.length; i++) args[i] = value[i];
        return args;
    }

    protected Integer[] intArgs(int... value) {
        Integer[] args = new Integer[value.length];
        for (int i = 0; i < value.length; i++) args[i] = value[i];
        return args;
    }

    protected Object[] booleanArgs(boolean value) {
        // Booleans are stored as INTEGER 1 or 0, so true is passed as 1.
        return new Object[]{value ? 1 : 0};
    }

    public Uri getUri() {
        return getContentUri();
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        // A fresh array on each call, in the order the values were added.
        return selectionArgs.toArray(new String[0]);
    }

    public int delete(ContentResolver contentResolver) {
        return contentResolver.delete(getUri(), getSelection(), getSelectionArgs());
    }
}
