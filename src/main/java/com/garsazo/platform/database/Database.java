package com.garsazo.platform.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores opaque byte blobs in one SQLite table keyed by an autoincrement row id. While the
 * database is not open, every data method does nothing and returns null, false or NULL_ID.
 */
public class Database implements DatabaseProvider {

	// The Id to use to represent null
	public static final int NULL_ID = -1;

	private DbHelper helper = null;
	private SQLiteDatabase database = null;

	private static final String KEY_ROWID = "_id";
	private static final String KEY_DATA = "data";

	/**
	 * Raising this wipes all stored rows on upgrade, because onUpgrade drops the table.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE = "mainTable";

	/**
	 * AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so an old id never reads a
	 * newer object.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, data blob not null);";

	public Database(String path)
	{
		helper = new DbHelper(AndroidUtils.getApplicationContext(), path);
	}

	private static class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String dbName)
		{
			super(context, dbName, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(Database.DATABASE_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Currently only one table in one database used, so destroy it
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean open(boolean truncate)
	{
		// When the database is already open, the truncate flag is ignored and existing rows are
		// kept.
		if(isOpen())
		{
			return true;
		}
		try {
			database = helper.getWritableDatabase();
			if(truncate) {
				clear();
			}
		}
		catch(Exception e)
		{
			Log.Exception("Exception opening database - " + e.getMessage());
		}
		// A failure in getWritableDatabase leaves database null, so this returns false.
		return database != null;
	}

	@Override
	public boolean isOpen()
	{
		if(database != null && database.isOpen()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean close()
	{
		// The field keeps the closed handle. isOpen then reports false, and a later open gets a
		// new handle from the helper.
		if( database != null ) {
			database.close();
		}
		return true;
	}

	@Override
	public void clear()
	{
		if(isOpen()) {
			database.delete(Database.DATABASE_TABLE, null, null);
		}
	}

	@Override
	public byte[] get(int rowId) {
		if(isOpen()) {
			Cursor c = null;
			try {
				c = database.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
						KEY_DATA }, KEY_ROWID + "=" + rowId, null, null,
						null, null, null);
				if( c == null )
				{
					return null;
				}
				// With no matching row, moveToFirst fails and getBlob throws. That exception is
				// caught and null is returned.
				c.moveToFirst();
				int colIndex = c.getColumnIndexOrThrow(Database.KEY_DATA);
				byte[] data = c.getBlob(colIndex);
				return data;
			}
			catch(Exception e)
			{
				Log.Exception("Exception getting database row - " + e.getMessage());
			}
			finally
			{
				if(c != null)
				{
					c.close();
				}
			}
		}
		return null;
	}

	@Override
	public boolean set(int rowId, byte[] data) {
		if(isOpen()) {
			ContentValues args = new ContentValues();
			args.put(Database.KEY_DATA, data);
			try
			{
				// Update comes first. An id with no row falls through to an insert that carries
				// that explicit id.
				int numRows = database.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		        if(numRows > 0)
		        {
		            return true;
		        }
		        else
		        {
		        	args.put(KEY_ROWID, rowId);
		            int id = (int) database.insert(DATABASE_TABLE, null, args);
		            // insert returns -1 on failure, so success requires the new row to have
		            // exactly the requested id.
		            if(id == rowId) {
		            	return true;
		            }
		        }
			}
			catch(Exception e)
			{
				Log.Exception("Exception updating database row - " + e.getMessage());
			}
		}
		return false;
	}

	@Override
	public int add(byte[] data) {
		if(isOpen()) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(Database.KEY_DATA, data);
	        // insert returns -1 on failure, which equals NULL_ID.
	        return (int) database.insert(DATABASE_TABLE, null, initialValues);
		}
		return NULL_ID;
	}

	@Override
	public boolean remove(int rowId)
	{
		if(isOpen()) {
			// True only when exactly one row was deleted; a missing id gives false.
			return database.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) == 1;
		}
		return false;
	}

	@Override
	public DatabaseIterator iterate(boolean fetchIdsOnly, boolean newestFirst) {
		if(isOpen()) {
			String[] fields = null;
			if(fetchIdsOnly)
			{
				fields = new String[]{ KEY_ROWID };
			}
			else
			{
				fields = new String[]{ KEY_ROWID, KEY_DATA };
			}
			String sort = KEY_ROWID;
			if(newestFirst)
			{
				sort += " DESC";
			}
			Cursor c = database.query(DATABASE_TABLE, fields, null, null, null, null, sort);
			if(c != null)
			{
				c.moveToFirst();
				return new DatabaseIteratorImpl(c);
			}
		}
		return null;
	}

	/*****************************************
	 * Generic methods to save and retrieve data from a database
	 ******************************************/

	/**
	 * Adds a new persistent object to the database and returns the id
	 *
	 * @param persistentObject
	 *            Persistent object to store
	 * @return Id of object stored
	 */
	public int addAndWriteObject(Persistent persistentObject) {
		int id = NULL_ID;
		try {
			if (persistentObject != null) {
				/*
				 * Create ByteArrayOutputStream object to capture the serialized
				 * data.
				 */
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				/*
				 * Create a DataOutputStream object to convert raw data into
				 * bytes
				 */
				DataOutputStream outputStream = new DataOutputStream(baos);

				persistentObject.serialize(outputStream);

				byte[] data = baos.toByteArray();
				id = add(data);
				outputStream.close();
			}
		} catch (Exception e) {
			Log.Exception("addAndWriteObject() - " + e.toString());
		}
		return id;
	}

	/**
	 * Writes a new persistent object to the database and returns true if
	 * successful
	 *
	 * @param id
	 *            Id of object to write
	 * @param persistentObject
	 *            New persistent object data
	 * @return True if successful
	 */
	public boolean writeObject(int id, Persistent persistentObject) {
		boolean res = false;
		try {
			if (persistentObject != null) {
				/*
				 * Create ByteArrayOutputStream object to capture the serialized
				 * data.
				 */
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				/*
				 * Create a DataOutputStream object to convert raw data into
				 * bytes
				 */
				DataOutputStream outputStream = new DataOutputStream(baos);
				persistentObject.serialize(outputStream);
				byte[] data = baos.toByteArray();
				// Write the data back to the database
				res = set(id, data);
				outputStream.close();
			}
		} catch (Exception e) {
			Log.Exception("Database.writeObject(" + id + ") - " + e.toString());
		}
		return res;
	}

	/**
	 * Reads a persistent object from the database
	 *
	 * @param id
	 *            Id of row
	 * @param persistentObject
	 *            Object to read into
	 * @return True if persistent object successfully read, false if it read
	 *         nothing
	 */
	public boolean readObject(int id, Persistent persistentObject) {
		boolean ok = false;
		try {
			byte[] b = get(id);
			if (b != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream inputStream = new DataInputStream(bais);

				if (persistentObject != null) {
					Log.Message("Database.readObject() - Reading fields");
					persistentObject.deserialize(inputStream);
					ok = true;
				}
				inputStream.close();
			}
		} catch (Exception e) {
			Log.Exception("Database.readObject(" + id + ") - " + e.toString());
		}
		return ok;
	}
}
