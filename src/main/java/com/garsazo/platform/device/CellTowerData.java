/*
 * Holder for one cell reading: cell id, network and country codes, area code and signal level, all
 * fixed by the constructor with no setters.
 */
package com.garsazo.platform.device;

public class CellTowerData {
	private int id = -1;
	private int mnc = -1;
	private int lac = -1;
	private int mcc = -1;
	private int rssi = -1;

	public CellTowerData(int id, int mnc, int lac, int mcc, int rssi)
	{
		this.id = id;
		this.mnc = mnc;
		this.lac = lac;
		this.mcc = mcc;
		this.rssi = rssi;
	}

	public int getId() { return id; }
	public int getMnc(){ return mnc; }
	public int getMcc(){ return mcc; }
	public int getLac(){ return lac; }
	public int getRssi() { return rssi; }

}
