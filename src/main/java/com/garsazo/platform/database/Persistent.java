package com.garsazo.platform.database;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * deserialize must read the same fields, in the same order and types, that serialize wrote. The
 * stored blob is exactly those bytes.
 */
public interface Persistent {

	/*********************************************
	 * Interface contract for objects that wish to be persisted
	 *********************************************/

	/**
	 * Serializes an object into an output stream
	 * @param stream Stream to write to
	 * @throws IOException
	 */
	void serialize(DataOutputStream stream) throws IOException;

	/**
	 * Deserializes from a stream into an object
	 * @param stream Stream to read from
	 * @throws IOException
	 */
	void deserialize(DataInputStream stream) throws IOException;

}
