package com.android.dataframework;

import android.database.Cursor;

import java.util.HashMap;

/**
 * Replacement for the DataFramework library's row: the values of one row by column name.
 */
public class Entity {
	private final HashMap<String, String> values = new HashMap<String, String>();

	Entity(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			values.put(cursor.getColumnName(i), cursor.getString(i));
		}
	}

	public String getString(String name) {
		return values.get(name);
	}

	public double getDouble(String name) {
		return Double.parseDouble(values.get(name));
	}

	public Integer getInt(String name) {
		return Integer.valueOf(values.get(name));
	}

	public long getLong(String name) {
		return Long.parseLong(values.get(name));
	}
}
