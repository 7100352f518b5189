package com.garsazo.common.util;

import com.garsazo.platform.Platform;
import com.garsazo.platform.database.DatabaseIterator;
import com.garsazo.platform.database.DatabaseProvider;
import com.garsazo.platform.database.Persistent;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.PlatUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores byte blobs as timestamped records in a named platform database, optionally encrypted. The
 * cache is trimmed by count (maxItems) and by age in seconds (maxAge); -1 disables either limit.
 * Every public method is synchronized and opens and closes the database around its own work.
 */
public class CacheManager
{
	private DatabaseProvider db = null;
	private byte[] encryptionKey = null;
	private String databaseName;
	private int maxItems = -1;
	private int maxAge = -1;
	
	private boolean verboseLogging = false;
	

	public CacheManager(String databaseName)
	{
		this.databaseName = databaseName;
	}
	
	
	/**
	 * Must be called before any other use. If encryption is requested but no key can be derived,
	 * db is left null, so no plain data is stored. Reads then return null or 0, and removals do
	 * nothing.
	 */
	public synchronized void initialize(boolean useEncryption)
	{
		db = Platform.getFactory().createDataBase(databaseName);
		vLog("initialize() - useEncryption = " + useEncryption);

		if (useEncryption)
		{
			this.encryptionKey = SecurityUtils.deriveEncryptionKey();
			if (this.encryptionKey == null)
			{
				// Failed to derive encryption key - close database for safety
				db.close();
				db = null;
			}
		}
	}
	
	
	public synchronized void uninitialize()
	{
		vLog("uninitialize()");
	
		if (db != null)
		{
			db.close();
			db = null;
		}

		encryptionKey = null;
	}
	
	
	/**
	 * Trimming happens at once, so lowering the limit deletes the oldest surplus items
	 * immediately.
	 */
	public synchronized void setMaxItems(int maxItems)
	{
		vLog("Max items = " + maxItems);
		this.maxItems = maxItems;
		
		pruneCache();
	}
	
	
	public synchronized int getMaxItems()
	{
		return maxItems;
	}
	
	
	public synchronized void setMaxAge(int maxAge)
	{
		vLog("Max age = " + maxAge);
		this.maxAge = maxAge;
		
		pruneCache();
	}
	
	
	public synchronized int getMaxAge()
	{
		return maxAge;
	}
	
	
	public synchronized int addItem(byte[] data)
	{
		if (data == null)
		{
			return -1;
		}
		
		vLog("addItem()");
		
		int id = -1;
		
		try
		{
			if (db.open(false))
			{
				// The timestamp written here is what age pruning later compares against.
				id = db.addAndWriteObject(new CacheItem(encryptionKey, System.currentTimeMillis(), data));
				vLog("Item added, id=" + id);
				db.close();
			}
		}
		catch (Exception e)
		{
			Log.Exception("Exception adding item to cache: " + e.getMessage());
		}
		
		// With maxItems 0 the item just added is pruned at once, though its id is still returned.
		pruneCache();
		
		return id;
	}
	
	
	public synchronized byte[] getItem(int id)
	{
		if (db == null)
		{
			return null;
		}

		vLog("getItem(" + id + ")");

		byte[] outData = null;
		// Pruned first so that expired items are never returned.
		pruneCache();

		try
		{
			if (db.open(false))
			{
				CacheItem item = new CacheItem(encryptionKey);
				if (db.readObject(id, item))
				{
					vLog("Item read successfully");
					outData = item.data;
				}
				
				db.close();
			}
		}
		catch (Exception e)
		{
			Log.Exception("Exception getting item from cache: " + e.getMessage());
		}
		
		return outData;
	}
	
	
	/**
	 * Fills outIds and outData in parallel, up to their common length, and returns how many slots
	 * are filled. Only the first count slots are meaningful, because records that fail to read are
	 * skipped. Returns 0 if either array is null or the lengths differ.
	 */
	public synchronized int getItems(int[] outIds, byte[][] outData, boolean newestFirst)
	{
		if (db == null)
		{
			return 0;
		}

		if ((outIds == null) || (outData == null) || (outIds.length != outData.length))
		{
			return 0;
		}
		
		vLog("getItems() - " + outIds.length + " items requested");
		
		int count = 0;
		pruneCache();
		
		try
		{
			if (db.open(false))
			{
				DatabaseIterator it = db.iterate(true, newestFirst);
				if (it != null)
				{
					// One CacheItem is reused for every read in the loop.
					CacheItem item = new CacheItem(encryptionKey);

					while ((it.isValid()) && (count < outIds.length))
					{
						outIds[count] = it.getId();
						if (db.readObject(outIds[count], item))
						{
							outData[count] = item.data;
							count++;
						}
	
						it.moveToNext();
					}
					
					it.close();
				}
				
				db.close();
			}
		}
		catch (Exception e)
		{
			Log.Exception("Exception getting items for cache: " + e.getMessage());
		}
	
		if (verboseLogging)
		{
			StringBuffer logBuff = new StringBuffer();
			logBuff.append("Got " + count + " items: ");
			
			for (int i = 0 ; i < count ; i++)
			{
				if (i != 0)
				{
					logBuff.append(",");
				}
				logBuff.append(outIds[i]);
			}
			
			vLog(logBuff.toString());
		}
		
		return count;
	}
	
	
	public synchronized void removeItem(int idToRemove)
	{
		if (db == null)
		{
			return;
		}

		vLog("removeItem(" + idToRemove + ")");
		
		try
		{
			if (db.open(false))
			{
				boolean res = db.remove(idToRemove);
				vLog("db.remove() returned " + res);
				
				db.close();
			}
		}
		catch (Exception e)
		{
			Log.Exception("Exception removing item from cache: " + e.getMessage());
		}
	}

	
	/**
	 * Removes only the first numItems ids. If numItems exceeds the array length, nothing is
	 * removed.
	 */
	public synchronized void removeItems(int[] idsToRemove, int numItems)
	{
		if (db == null)
		{
			return;
		}
		
		if ((idsToRemove == null) || (numItems > idsToRemove.length))
		{
			return;
		}
		
		if (verboseLogging)
		{
			StringBuffer logBuff = new StringBuffer();
			logBuff.append("removeItems(");
			
			for (int i = 0 ; i < numItems ; i++)
			{
				if (i != 0)
				{
					logBuff.append(",");
				}
				logBuff.append(idsToRemove[i]);
			}
			
			logBuff.append(")");
			vLog(logBuff.toString());
		}
		
		try
		{
			if (db.open(false))
			{
				for (int i = 0 ; i < numItems ; i++)
				{
					boolean res = db.remove(idsToRemove[i]);
					vLog("db.remove() returned " + res);
				}

				db.close();
			}
		}
		catch (Exception e)
		{
			Log.Exception("Exception removing items from cache: " + e.getMessage());
		}
	}

	
	public synchronized void pruneCache()
	{
		if (db == null)
		{
			return;
		}
		
		if (maxItems != -1)
		{
			vLog("pruneCache() - checking num of items, max=" + maxItems);
			
			try
			{
				if (db.open(false))
				{
					// The iterator runs oldest first, so the first countToPrune ids are the oldest
					// surplus.
					DatabaseIterator it = db.iterate(true, false);
					if (it != null)
					{
						int currentCount = it.getCount();
						vLog("There are currently " + currentCount + " items in the cache");
						
						// For example, 12 items with maxItems 10 gives 2, and the 2 oldest are
						// removed.
						int countToPrune = currentCount - maxItems;
						if (countToPrune > 0)
						{
							int idsToPrune[] = new int[countToPrune];
							int i;

							// Get the IDs of the items to prune
							for (i = 0 ; (i < countToPrune) && (it.isValid()) ; i++)
							{
								if (it.isValid())
								{
									idsToPrune[i] = it.getId();
									it.moveToNext();
								}
								else
								{
									idsToPrune[i] = -1;
								}
							}

							if (verboseLogging)
							{
								StringBuffer logBuff = new StringBuffer();
								logBuff.append("Pruning items - ");
								
								for (i = 0 ; i < countToPrune ; i++)
								{
									if (i != 0)
									{
										logBuff.append(",");
									}
									logBuff.append(idsToPrune[i]);
								}

								vLog(logBuff.toString());
							}
							
							// Remove the items
							for (i = 0 ; i < countToPrune ; i++)
							{
								if (idsToPrune[i] != -1)
								{
									boolean res = db.remove(idsToPrune[i]);
									vLog("db.remove() returned " + res);
								}
							}
						}
						
						it.close();
					}
					
					db.close();
				}
			}
			catch (Exception e)
			{
				Log.Exception("Exception pruning items from cache: " + e.getMessage());
			}
		}
		
		if (maxAge != -1)
		{
			vLog("pruneCache() - checking age of items, max=" + maxAge);
			
			// Get age threshold
			long timeNow = System.currentTimeMillis();

			// Remove items that we don't want
			try
			{
				if (db.open(false))
				{
					// The iterator runs oldest first here too, which the early break below relies
					// on.
					DatabaseIterator it = db.iterate(true, false);
					if (it != null)
					{
						Vector idsToPrune = new Vector();
						CacheItem item = new CacheItem(encryptionKey);
						
						while (it.isValid())
						{
							int id = it.getId();
							if (db.readObject(id, item))
							{
								// Check oldest items - if we haven't found old one we can quit.
								long ageOfItem = (timeNow - item.timestamp) / 1000;
								// The first item younger than maxAge ends the scan, since every
								// later item is newer. For example, with maxAge 3600 an item
								// written 5000 s ago is pruned.
								if (ageOfItem < maxAge)
								{
									break;
								}
								
								vLog("Item " + id + " is " + ageOfItem + " seconds old, requires pruning");
								// IDs are collected first and removed only after the iterator is
								// closed, so removals do not disturb the iteration.
								idsToPrune.addElement(new Integer(id));
							}
							
							it.moveToNext();
						}

						it.close();
						
						if (verboseLogging)
						{
							Enumeration en = idsToPrune.elements();
							if (en.hasMoreElements())
							{
								StringBuffer logBuff = new StringBuffer();
								logBuff.append("Pruning items - ");
								
								while (en.hasMoreElements())
								{
									logBuff.append(en.nextElement());
									if (en.hasMoreElements())
									{
										logBuff.append(",");
									}
								}
	
								vLog(logBuff.toString());
							}
						}
						
						// Remove the items
						Enumeration en = idsToPrune.elements();
						while (en.hasMoreElements())
						{
							Integer idToPrune = (Integer)en.nextElement();
							boolean res = db.remove(idToPrune);
							vLog("db.remove() returned " + res);
						}
					}
					
					db.close();
				}
			}
			catch (Exception e)
			{
				Log.Exception("Exception pruning items from cache: " + e.getMessage());
			}
		}
	}
	
	
	public synchronized void clearCache()
	{
		vLog("clearCache()");
		
		if (db != null)
		{
			db.clear();
		}
	}
	
	
	private void vLog(String msg)
	{
		if (verboseLogging)
		{
			Log.Debug("CacheManager: " + msg);
		}
	}
	

	/**
	 * Record layout is int version, long timestamp, int length, then the payload bytes. The
	 * payload is encrypted when a key is set. A record must be read with the same key it was
	 * written with; the version is read but not checked.
	 */
	private static class CacheItem implements Persistent
	{
		private static final int VERSION = 1;
		public long timestamp = -1;
		public byte[] data = null;
		
		private byte[] encryptionKey = null;
		
		public CacheItem(byte[] encryptionKey)
		{
			this.encryptionKey = encryptionKey;
		}

		public CacheItem(byte[] encryptionKey, long timestamp, byte[] data)
		{
			this.encryptionKey = encryptionKey;
			this.timestamp = timestamp;
			this.data = data;
		}

		public void serialize(DataOutputStream dos) throws IOException
		{
			dos.writeInt(VERSION);
			dos.writeLong(this.timestamp);
			
			if (this.encryptionKey != null)
			{
				// The length written is that of the encrypted bytes, which may differ from the
				// plain length.
				byte[] encryptedData = PlatUtils.encryptData(this.data, this.encryptionKey);
				dos.writeInt(encryptedData.length);
				dos.write(encryptedData);
			}
			else
			{
				dos.writeInt(this.data.length);
				dos.write(this.data);
			}
		}

		public void deserialize(DataInputStream dis) throws IOException
		{
			dis.readInt();
			this.timestamp = dis.readLong();
			
			int dataLen = dis.readInt();
			byte[] tempdata = new byte[dataLen];
			// A short read is treated as a corrupt record and fails with IOException.
			if (dis.read(tempdata, 0, dataLen) != dataLen)
			{
				throw new IOException("Data missing");
			}
			
			if (this.encryptionKey != null)
			{
				this.data = PlatUtils.decryptData(tempdata, this.encryptionKey);
			}
			else
			{
				this.data = tempdata;
			}
		}
	}

}
