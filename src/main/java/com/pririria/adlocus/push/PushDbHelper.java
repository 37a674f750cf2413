/*
 * Opens the prome_push.db SQLite file at schema version 1 for a PushEventStore. Its create and
 * upgrade hooks run no statements, so this helper creates no tables itself.
 */
package com.pririria.adlocus.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PushDbHelper extends SQLiteOpenHelper {

	final PushEventStore store;
	private static final int DB_VERSION = 1;
	
	public PushDbHelper(PushEventStore eventStore, Context ctx){
		super(ctx, "prome_push.db", null, DB_VERSION);
		store = eventStore;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db){
		
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		
	}
}
