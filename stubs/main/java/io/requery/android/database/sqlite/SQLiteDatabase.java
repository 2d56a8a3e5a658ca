/*
 * Stand-in for io.requery:sqlite-android's SQLiteDatabase, which no registry here serves. Like
 * requery's build, the SQLite behind it has the R*Tree module that TaldeNo databases index with
 * (coord_index, wpt_coord_index): it hands on to org.xerial's sqlite-jdbc. Only the members the
 * add-on calls; rows come back as an android Cursor.
 */
package io.requery.android.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class SQLiteDatabase {

    // SQLite's open flags, as the add-on passes them: 1 = read-only, 2 = read-write
    public static final int OPEN_READONLY = 1;
    public static final int OPEN_READWRITE = 2;

    public interface CursorFactory {
    }

    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /**
     * Opens an existing database file; a missing one is an error, as without SQLite's create flag.
     */
    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly((flags & OPEN_READWRITE) == 0);
        config.resetOpenMode(SQLiteOpenMode.CREATE);
        try {
            return new SQLiteDatabase(config.createConnection("jdbc:sqlite:" + path));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) statement.setString(i + 1, selectionArgs[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                int columns = rows.getMetaData().getColumnCount();
                String[] names = new String[columns];
                for (int i = 0; i < columns; i++) names[i] = rows.getMetaData().getColumnLabel(i + 1);
                MatrixCursor cursor = new MatrixCursor(names);
                while (rows.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) row[i] = rows.getObject(i + 1);
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor query(String sql) {
        return rawQuery(sql, null);
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
