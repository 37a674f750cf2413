/*
 * Reads and prunes a SQLite store holding events keyed by event_id, plus lookup tables "me" and
 * "le" that map a MAC or a numeric lid to comma-separated lists of event ids. Callers must call
 * open first, because every query goes through the db field that open fills. Readers gather ids
 * from a lookup table and delete rows whose list holds only commas. getEvent then returns an
 * event's JSON and time window.
 */
package com.pririria.adlocus.push;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;

final class PushEventStore {

    private SQLiteDatabase db = null;
    private PushDbHelper helper = null;
    /**
     * Picks one lid band 65536 wide plus the lid -1 row. SQL AND binds tighter than OR, so the -1
     * row matches whatever the bounds are.
     */
    private static final String rangeClause = String.format("%s >= ? AND %s < ? OR %s = -1", new Object[]{"lid", "lid", "lid"});
    
    public PushEventStore(Context context) {
		helper = new PushDbHelper(this, context);
	}
    
    private boolean hasLeTable() {
        Cursor c = db.rawQuery("select * from sqlite_master where type= 'table' and name= 'le'", null);
        boolean hasTable = c.getCount() == 1;
        c.close();
        return hasTable;
    }
    
    public final EventRecord getEvent(String eventId) {
    	EventRecord event = null;
        String[] whereArgs = new String[]{ String.valueOf(eventId) };
        Cursor c = db.query("events", null, "event_id = ?", whereArgs, null, null, null);
        while (c.moveToNext()) {
        	event = new EventRecord();
        	event.json = c.getString(c.getColumnIndex("json"));
        	// The columns hold seconds, and multiplying by 1000 gives milliseconds. If several
        	// rows match, the last one read wins; if none match, the result is null.
        	event.beginMillis = c.getLong(c.getColumnIndex("begin_ts")) * 1000L;
        	event.endMillis = c.getLong(c.getColumnIndex("end_ts")) * 1000L;
        }
        c.close();
        return event;
    }

	public final String getEventIdsByMacs(String[] macs) {
		HashMap eventIdMap = new HashMap();
		StringBuilder sql = new StringBuilder();
		// Rows stored under mac -1 come back for any input, even an empty array.
		sql.append("mac=\'-1\' OR ");
		for (String mac : macs)
			sql.append("mac=").append(DatabaseUtils.sqlEscapeString(String.valueOf(mac))).append(" OR ");
		
		// Removes the trailing " OR ". With an empty array it removes the one after the -1 term,
		// so the clause is just mac='-1'.
		int lastORIndex = sql.lastIndexOf(" OR ");
		if (lastORIndex > 0) {
			sql.delete(lastORIndex, sql.length());
		}
		Cursor c = this.db.query("me", null, sql.toString(), null, null, null, null);
		while (c.moveToNext()) {
			String mac = c.getString(c.getColumnIndex("mac"));
			String eventId = c.getString(c.getColumnIndex("event_id"));
			// A list of only commas, such as ",,", counts as empty and deletes every row for that
			// mac.
			if (eventId.replaceAll(",", "").equals("")) {
				String[] whereArgs = new String[] { mac };
				this.db.delete("me", "mac = ?", whereArgs);
			}
			else {
				String[] split = eventId.split(",");
				for(String s : split){
					if (s != null && !s.equals("")) {
						// Keys equal values, so an id found under several macs appears only once.
						// The result order follows HashMap iteration.
						eventIdMap.put(s, s);
					}
				}
			}
		}
		c.close();
		
		StringBuilder sb = new StringBuilder();
    	for(Object value : eventIdMap.values()){
    		if (sb.length() != 0) {
    			sb.append(",");
    		}
    		sb.append(value);
    	}
    	
    	return sb.toString();
	}

	public final HashMap loadEventsBySlot(int slot) {
		HashMap map = new HashMap();
		if(hasLeTable()){
			// For slot 2 the bounds are 131072 and 196608. The long multiply keeps large slots
			// from overflowing int.
			String[] whereArgs = { String.valueOf(65536L * slot), String.valueOf(65536L * (1L + slot)) };
			Cursor c = db.query("le", null, rangeClause, whereArgs, null, null, null);
			while (c.moveToNext()) {
				long lid = c.getLong(c.getColumnIndex("lid"));
				String eventId = c.getString(c.getColumnIndex("event_id"));
				if (eventId.replaceAll(",", "").equals("")) {
					String[] whereArgs2 = new String[]{ String.valueOf(lid) };
					db.delete("le", "lid = ?", whereArgs2);
				}
				else {
					if (lid == -1L) {
						map.put(-1, eventId);
					}
					else {
						// The key is the lid's offset inside its slot: lid 131077 in slot 2
						// becomes 5.
						map.put((int)(lid % 65536L), eventId);
					}
				}
			}
			c.close();
		}
		
		return map;
	}

	public final void close() {
		helper.close();
	}

	final SQLiteDatabase getDatabase() {
		return db;
	}

	public final PushEventStore open() {
		db = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Deletes the event, then strips its id from every list in "le" if that table exists,
	 * otherwise in "me". Only the whole id goes, with its comma; a list left empty is deleted later
	 * by the readers.
	 */
	public final void removeEvent(String eventId) {
		// delete event
		String[] whereArgs = new String[]{ eventId };
        db.delete("events", "event_id = ?", whereArgs);
        
        // update le/me
        String sql;
        if(hasLeTable()){
        	sql = "update le set event_id = trim(replace(',' || event_id || ',', ?, ','), ',')";
        }
        else{
        	sql = "update me set event_id = trim(replace(',' || event_id || ',', ?, ','), ',')";
        }
        
        // Wrapping both the list and the pattern in commas matches whole ids only. For example,
        // ",3,13," with ",3," becomes ",13,", which trims to "13".
        db.execSQL(sql, new Object[]{ "," + eventId + "," });
	}

	public final boolean hasMeTable() {
		Cursor c = db.rawQuery("select * from sqlite_master where type= 'table' and name= 'me'", null);
		boolean hasTable = c.getCount() == 1;
        c.close();
        return hasTable;
	}

	public final long countRows() {
		SQLiteStatement statement;
		if (hasLeTable()) {
			statement = this.db.compileStatement("select count(*) from le");
		}
		else {
			statement = this.db.compileStatement("select count(*) from me");
		}
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}

	public final long countEvents() {
		SQLiteStatement statement = this.db.compileStatement("select count(*) from events");
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}
}
