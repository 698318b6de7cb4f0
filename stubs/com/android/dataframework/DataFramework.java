package com.android.dataframework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Replacement for the DataFramework library (not served by any registry), over Android's SQLite:
 * opens the app's downloaded database and reads a table's rows as entities.
 */
public class DataFramework {
	private static final DataFramework instance = new DataFramework();
	private SQLiteDatabase database;

	public static DataFramework getInstance() {
		return instance;
	}

	public void open(Context context, String packageName) {
		database = SQLiteDatabase.openDatabase(context.getDatabasePath("drugstores_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * The rows of a table in the order the database keeps them, filtered by the where clause.
	 */
	public ArrayList<Entity> getEntityList(String table, String where, String orderBy) {
		ArrayList<Entity> entities = new ArrayList<Entity>();
		Cursor cursor = database.query(table, null, where, null, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				entities.add(new Entity(cursor));
			}
		} finally {
			cursor.close();
		}
		return entities;
	}

	public void close() {
		database.close();
		database = null;
	}
}
