package com.garsazo.zda.agent;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.database.DatabaseProvider;
import com.garsazo.platform.database.Persistent;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The agent's device identifier. It is made once, from the device id or else a random UUID, and
 * kept in persistent storage so it survives restarts.
 */
public class GUID implements Persistent
{
	private static final String DATABASE_NAME = "guid";
	private static final int DATABASE_RECORD_ID = 1;
	private static final int VERSION = 1;

	private String guid = null;

	public synchronized void load()
	{
		DatabaseProvider database = Platform.getFactory().createDataBase(DATABASE_NAME);
		if (database.open(false))
		{
			if (!database.readObject(DATABASE_RECORD_ID, this))
			{
				// First start - make the identifier and keep it
				guid = DeviceInfo.getDeviceId();
				if (StringUtils.isNullOrEmpty(guid))
					guid = UUID.randomUUID().toString();
				if (!database.writeObject(DATABASE_RECORD_ID, this))
					Log.Warning("GUID.load() - error saving data");
			}
			database.close();
		}
		else Log.Warning("GUID.load() - failed to open database");

		if (guid == null)
			guid = UUID.randomUUID().toString();
	}

	public synchronized String getGUID()
	{
		return guid;
	}

	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);
		dos.writeUTF(guid);
	}

	public void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		if (version > VERSION)
			throw new IOException("GUID.deserialize() - Unsupported version " + version);
		guid = dis.readUTF();
	}
}
