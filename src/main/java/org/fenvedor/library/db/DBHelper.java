/*
 * Maps annotated bean classes onto SQLite tables. The helper finds fields by reflection and uses
 * quoted table and column names throughout. onCreate builds each table from its class's @Column
 * fields, and onUpgrade drops everything and runs onCreate again. insert turns a bean into
 * ContentValues, cursor2Bean turns a row back into a bean, and query, queryList and delete work on
 * raw where clauses. openDBHelper must run before any of these, since mDB starts null.
 */
package org.fenvedor.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * SQLite store with one table per @Table class, one column per @Column field (named after the
 * field) and the @Primary field as key. A version change drops and recreates every table.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "data.db";

	private ArrayList<Class<?>> mTables;
	private SQLiteDatabase mDB;

	public DBHelper(Context context, ArrayList<Class<?>> tables, int version) {
		super(context, DB_NAME, null, version);
		mTables = tables;
	}

	/**
	 * Opens the database once and reopens it if it was closed. getWritableDatabase runs onCreate
	 * or onUpgrade when needed.
	 */
	public void openDBHelper() {
		if (mDB == null || !mDB.isOpen()) {
			mDB = getWritableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> c : mTables) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sql.append(quote(getTableName(c))).append(" (");
			boolean first = true;
			// getDeclaredFields gives no fixed order, so column order in the table can differ from
			// the order in the source.
			for (Field f : getColumns(c)) {
				if (!first) {
					sql.append(", ");
				}
				first = false;
				// For example, Category gives "id" TEXT PRIMARY KEY and "type" INTEGER.
				sql.append(quote(f.getName())).append(' ').append(getColumnType(f.getType()));
				if (f.isAnnotationPresent(Annotation.Primary.class)) {
					sql.append(" PRIMARY KEY");
				}
			}
			sql.append(')');
			db.execSQL(sql.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> c : mTables) {
			// Any version change deletes all stored rows.
			db.execSQL("DROP TABLE IF EXISTS " + quote(getTableName(c)));
		}
		onCreate(db);
	}

	public Cursor query(Class<?> c) {
		return queryList(c, null, null);
	}

	/**
	 * where and orderBy are raw SQL; null or empty means none.
	 */
	public Cursor queryList(Class<?> c, String where, String orderBy) {
		// The where text goes in as is, with no selection arguments.
		return mDB.query(quote(getTableName(c)), null, where, null, null, null, orderBy);
	}

	public long insert(Object bean) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : getColumns(bean.getClass())) {
			Object v = f.get(bean);
			String key = quote(f.getName());
			if (v == null) {
				values.putNull(key);
			} else if (v instanceof Boolean) {
				// Booleans are stored as 1 and 0, and cursor2Bean reads any non-zero value back as
				// true.
				values.put(key, ((Boolean) v) ? 1 : 0);
			} else if (v instanceof Number) {
				// Every Number is stored as a long, so float or double fields lose their fraction.
				values.put(key, ((Number) v).longValue());
			} else {
				// Any other type is stored as its toString text.
				values.put(key, v.toString());
			}
		}
		// SQLiteDatabase.insert returns the new row id, or −1 on failure, such as a duplicate
		// primary key.
		return mDB.insert(quote(getTableName(bean.getClass())), null, values);
	}

	/**
	 * A null or empty where deletes every row.
	 */
	public int delete(Class<?> c, String where) {
		return mDB.delete(quote(getTableName(c)), where, null);
	}

	/**
	 * Builds a bean from the cursor's current row through its no-arg constructor, filling the
	 * @Column fields directly.
	 */
	public static <T> T cursor2Bean(Cursor cur, Class<T> c) throws Exception {
		// c needs a no-arg constructor that newInstance can reach.
		T bean = c.newInstance();
		for (Field f : getColumns(c)) {
			int idx = cur.getColumnIndex(f.getName());
			// Columns the cursor lacks are skipped, so those fields keep their constructor
			// defaults.
			if (idx < 0) {
				continue;
			}
			Class<?> t = f.getType();
			if (t == String.class) {
				f.set(bean, cur.getString(idx));
			} else if (t == int.class) {
				f.setInt(bean, cur.getInt(idx));
			} else if (t == long.class) {
				f.setLong(bean, cur.getLong(idx));
			} else if (t == boolean.class) {
				// Fields of any other type, wrapper classes included, are left unset.
				f.setBoolean(bean, cur.getInt(idx) != 0);
			}
		}
		return bean;
	}

	private static String getTableName(Class<?> c) {
		// getAnnotation returns null for a class without @Table, so such a class throws here.
		return c.getAnnotation(Annotation.Table.class).name();
	}

	private static ArrayList<Field> getColumns(Class<?> c) {
		ArrayList<Field> list = new ArrayList<Field>();
		// Only fields declared on c itself count; superclass fields are not mapped.
		for (Field f : c.getDeclaredFields()) {
			if (f.isAnnotationPresent(Annotation.Column.class)) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static String getColumnType(Class<?> t) {
		if (t == int.class || t == long.class || t == boolean.class) {
			return "INTEGER";
		}
		return "TEXT";
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}
}
