/*
 * Forwards each DatabaseIterator call to a Cursor, which close releases.
 */
package com.garsazo.platform.database;

import android.database.Cursor;

public class DatabaseIteratorImpl implements DatabaseIterator {

	private Cursor cursor;

	public DatabaseIteratorImpl(Cursor cursor)
	{
		this.cursor = cursor;
	}

	public int getCount()
	{
		return cursor.getCount();
	}

	public boolean isValid()
	{
		return !cursor.isAfterLast();
	}

	public int getId()
	{
		return cursor.getInt(0);
	}

	public byte[] getData()
	{
		// getData reads column 1, present only when iterate was asked for data as well as ids.
		return cursor.getBlob(1);
	}

	public void moveToNext()
	{
		cursor.moveToNext();
	}

	public void close()
	{
		cursor.close();
	}

}
