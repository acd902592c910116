/*
 * Defines the SQLite schema for one table of app records: one row per app, holding its ids,
 * display fields, sizes, download URL and a state code. Android's SQLiteOpenHelper calls onCreate
 * only when the database file does not exist yet. The column-name constants let other code build
 * queries against the same names.
 */
package com.store.kwutil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public  class MyDateHelper extends SQLiteOpenHelper{
	public static final int TABLEVERSION=1;
	public static final String TABLNAME="apps";
	public static final String APPID="appid";
	public static final String APPPACAKAGENAME="apppacakagename";
	public static final String APPAUTHOR="appauthor";
	public static final String APPICON="appicon";
	public static final String APPNAME="appname";
	public static final String APPPACAKAGESIZE="appsize";
	public static final String APPVERSION="appversion";
	public static final String APPDOWNLOADURL="appdownloadurl";
	public static final String APPSTATE="appstate";
	
	public static final String APPDOWNLOADSIZE="appdownloadsize";

	/**
	 * Columns listed without a type get no declared affinity in SQLite, so they keep whatever
	 * value type is inserted; _id is assigned automatically on each insert.
	 */
	String createTable = "create table " + TABLNAME + "("
			+ "_id integer primary key autoincrement,"
			+ APPID + " integer,"
			+ APPNAME + ","
			+ APPICON + ","
			+ APPDOWNLOADSIZE + " long,"
			+ APPPACAKAGESIZE + " long,"
			+ APPPACAKAGENAME + ","
			+ APPAUTHOR + ","
			+ APPVERSION + ","
			+ APPDOWNLOADURL + ","
			+ APPSTATE + " integer)";
	
	public MyDateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		

	}

}
