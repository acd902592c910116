package com.store.kwutil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库公共操作类，where为已拼好的条件语句
 *
 */
public class DBUtil {

	public static Cursor select(SQLiteDatabase db, String table, String[] columns) {
		return db.query(table, columns, null, null, null, null, null);
	}

	public static Cursor select(SQLiteDatabase db, String table, String[] columns, String where) {
		return db.query(table, columns, where, null, null, null, null);
	}

	public static long insert(SQLiteDatabase db, String table, ContentValues values) {
		return db.insert(table, null, values);
	}

	public static int update(SQLiteDatabase db, String table, ContentValues values, String where) {
		return db.update(table, values, where, null);
	}

	public static int delete(SQLiteDatabase db, String table, String where) {
		return db.delete(table, where, null);
	}
}
