/*
 * Byte-array rows keyed by integer id, plus helpers that serialize Persistent objects into rows;
 * in Database, calls made before a successful open return null, false or NULL_ID.
 */
package com.garsazo.platform.database;

public interface DatabaseProvider {

	boolean open(boolean wipeExisting);

	boolean isOpen();

	boolean close();

	void clear();

	byte[] get(int rowId);

	boolean set(int rowId, byte[] data);

	int add(byte[] data);

	boolean remove(int rowId);

	DatabaseIterator iterate(boolean fetchIdsOnly, boolean newestFirst);

	int addAndWriteObject(Persistent persistentObject);

	boolean writeObject(int id, Persistent persistentObject);

	boolean readObject(int id, Persistent persistentObject);
}
