/*
 * Steps through query rows in order, exposing each row's id and data.
 */
package com.garsazo.platform.database;

public interface DatabaseIterator {

	int getCount();

	boolean isValid();

	int getId();

	byte[] getData();

	void moveToNext();

	void close();

}
