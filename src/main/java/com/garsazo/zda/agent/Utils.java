/*
 * Static helpers for the agent: a mutable boolean holder, a check of a PIN against a hash built
 * from a phone number and the device GUID, and a launcher that opens a URL in the browser,
 * optionally tagged with a hash of a seed and the GUID. Both methods catch every exception, log
 * it, and never throw.
 */
package com.garsazo.zda.agent;

import com.garsazo.common.util.SecurityUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.PlatUtils;

public class Utils
{
	/**
	 * A mutable boolean box whose value starts at the constructor's default and can be changed
	 * later by any holder of the reference.
	 */
	public static class BooleanResult
	{
		private boolean result;
		
		public BooleanResult(boolean defaultValue)
		{
			result = defaultValue;
		}
		
		public void setResult(boolean value)
		{
			result = value;
		}
		
		public boolean getResult()
		{
			return result;
		}
	}
	
	/**
	 * Authorize a phone number by matching the PIN value.
	 * @param phoneNumber String representing the phone number to be authorized
	 * @param PIN 4-digit PIN number generated from the phone number itself
	 * @param guid GUID of the phone to be authorized
	 * @return True if the phone number is authorized
	 */
	public static boolean authorizePhoneNumber(String phoneNumber, int PIN, GUID guid)
	{
		boolean result = false;
		
		try
		{
			// Numbers shorter than six characters are used whole. For example, "5551234567"
			// becomes "234567". A null number throws, is caught, and yields false.
			String phoneNumberLast6 = phoneNumber.length() >= 6 ? phoneNumber.substring(phoneNumber.length() - 6) : phoneNumber;
					
			// Construct constant portion of string
			String data = "<PIN_SALT>" + phoneNumberLast6 + guid.getGUID();
			
			// Generate PIN from last 8 digits of a SHA-1 hex string
			String sha1 = SecurityUtils.generateSHA1String(data);
			// The last 8 hex digits give 32 bits. The mask keeps 31 so the value is non-negative,
			// and the modulo gives 0 to 9999. For example, "0000ABCD" is 43981, which gives 3981.
			String tmp = sha1.substring(sha1.length() - 8);
			long pinHash = Long.parseLong(tmp, 16) & 0x7FFFFFFF;				
							
			long matchPIN = pinHash % 10000;
			// The PIN is compared as a number, so a PIN typed as 0042 matches a computed value of
			// 42.
			if (matchPIN == PIN)
			{
				Log.Debug("Phone number " + phoneNumber + " authorized");
				result = true;
			}
			else
				Log.Warning("Phone number " + phoneNumber + " NOT authorized");
		}
		catch (Exception ex)
		{
			Log.Exception("Exception while trying to authorize phone number " + phoneNumber);
		}
		
		return result;
	}
	
	/**
	 * Execute the specified URL
	 * @param url String containing URL.  Can be http:, file:, or any other specifier which is appropriate.
	 * @param seed Optional cryptographic seed.  If present, The device GUID is appended to the seed and the 
	 * message digest of the seed appended to the original URL, prefaced by either a '?' character or a '&' 
	 * character, as appropriate.
	 * @param guid GUID of the device
	 * @param title Title passed to the browser
	 * @param description Description passed to the browser
	 */
	public static void executeURL(String url, String seed, GUID guid, String title, String description)
	{
		try
		{
			// A null URL is thrown into the catch below, so nothing opens and the problem is only
			// logged.
			if (url == null)
				throw new Exception("URL is null");
			
			StringBuffer fullUrl = new StringBuffer();
			
			// Always put the original URL into the return string
			fullUrl.append(url);	
			
			if (seed != null)
			{				
				// The hash input is the seed followed by the GUID string, so guid must be non-null
				// whenever a seed is given.
				StringBuilder b = new StringBuilder(seed); 
				b.append(guid.getGUID());
	
				String sha1 = SecurityUtils.generateSHA1String(b.toString());
								
				// Append either the '?' or '&' character, as is appropriate to the given string, so
				// we don't end up with something silly like file:///path/file?hash=xyz&hash=zyx
				if (url.indexOf('?') != -1)
					fullUrl.append('&');
				else
					fullUrl.append('?');
				
				// Then append the hash as the result of the seed and the GUID of the device
				fullUrl.append("hash=" + sha1);
			}
			
			PlatUtils.openURLInBrowser(fullUrl.toString(), title, description);
		}
		catch (Exception ex)
		{
			Log.Exception("executeURL() exception - " + ex.getMessage());
		}
	}	
}
