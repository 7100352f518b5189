/*
 * Builds a snapshot of the serving cell from the telephony service, reading GSM or CDMA location
 * fields plus the signal level from DeviceInfo. Every failure path, including exceptions, returns
 * null.
 */
package com.garsazo.platform.device;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

public class CellTower implements CellTowerDataProvider {

	public CellTowerData getData()
	{
		try
		{
			Context ctx = AndroidUtils.getApplicationContext();

			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

			CellLocation cellLocation = tm.getCellLocation();

			if(cellLocation == null)
			{
				return null;
			}

			if(cellLocation instanceof GsmCellLocation )
			{
				GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;

				String networkOperator = tm.getNetworkOperator();

				if(!StringUtils.isNullOrEmpty(networkOperator))
				{
					int cellID = gsmCellLocation.getCid();
					int LAC = gsmCellLocation.getLac();
					// The first three characters are the MCC and the rest the MNC: 23415 gives MCC
					// 234 and MNC 15. A short or non-numeric string throws, and the outer catch
					// returns null.
					int MCC = Integer.valueOf(networkOperator.substring(0,3));
					int MNC = Integer.valueOf(networkOperator.substring(3));
					int RSSI = DeviceInfo.getSignalLevel();

					return new CellTowerData(cellID, MNC, LAC, MCC, RSSI);
				}
				else
				{
					Log.Warning("Failed to get cellId info");
					return null;
				}

			}
			else if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR && cellLocation instanceof CdmaCellLocation)
			{
				// The SDK test runs first, so this type check only happens on Eclair or later;
				// base station id fills the cell id, network id the LAC, system id the MNC, and
				// MCC stays 0.
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;

				int cellID = cdmaCellLocation.getBaseStationId();
				int LAC = cdmaCellLocation.getNetworkId();
				int MCC = 0;
				int MNC = cdmaCellLocation.getSystemId();
				int RSSI = DeviceInfo.getSignalLevel();

				return new CellTowerData(cellID, MNC, LAC, MCC, RSSI);
			}
			else
			{
				Log.Warning("Unknown telephony type : " + cellLocation.getClass().getName());
				return null;
			}
		}
		catch(Exception  e)
		{
			Log.Exception("Failed to refresh cellular info - " + e.getMessage());
			return null;
		}
	}
}
