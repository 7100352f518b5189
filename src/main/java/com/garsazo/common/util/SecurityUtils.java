package com.garsazo.common.util;

import com.garsazo.platform.util.PlatUtils;
import com.garsazo.zda.agent.Agent;

import java.io.UnsupportedEncodingException;

public class SecurityUtils
{
	public static String generateSHA1String(String data)
	{
		byte[] inData = null;
		
		try
		{
			inData = data.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			inData = data.getBytes();
		}

		byte[] digest = PlatUtils.generateSHA1(inData);
		
		if (digest != null)
		{
			// SHA-1 gives 20 bytes at two hex digits each, so the string is 40 characters.
			StringBuffer sb = new StringBuffer(20 * 2);
			
			for (int i = 0 ; i < digest.length ; i++)
			{
				String tmp = Integer.toHexString(0xFF & digest[i]);
				// Pads single-digit bytes, so 0x0a becomes "0a" rather than "a".
				sb.append(tmp.length() == 1 ? "0" : "");
				sb.append(tmp);
			}
			
			return sb.toString();
		}
		
		return null;
	}

	
	/**
	 * The same agent GUID always yields the same 20-byte key. Cached data stays readable across
	 * restarts only while the GUID is unchanged. Any failure returns null, which CacheManager
	 * treats as no usable key.
	 */
	public static byte[] deriveEncryptionKey()
	{
		try
		{
			// Derive a static key from the agent GUID and fixed salts
			String strKey = Agent.sharedInstance().getGUID().getGUID() + "6229ec43-af2a-11df-a1a1-9c8debf50847" + "ZDA$$KEY01";
			byte[] keyData = null;
			
			try
			{
				keyData = strKey.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException uee)
			{
				keyData = strKey.getBytes();
			}
			
			return PlatUtils.generateSHA1(keyData);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
