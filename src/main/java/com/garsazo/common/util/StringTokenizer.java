package com.garsazo.common.util;

import java.util.Enumeration;

/**
 * Splits on a single character. Runs of delimiters, including leading or trailing ones, yield no
 * empty tokens: "a,,b," with ',' gives "a" then "b".
 */
public class StringTokenizer implements Enumeration
{
	private int position;
	private char delimiter;
	private String s;
	
	
	public StringTokenizer(String str, char delim)
	{
		// Sanity checks
		if (str == null)
		{
			throw new NullPointerException();
		}
		
		// Save state
		position = 0;
		delimiter = delim;
		s = str;
	}
	
	
	public synchronized void reset()
	{
		position = 0;
	}


	public synchronized boolean hasMoreTokens()
	{
		return hasMoreElements();
	}
	
	
	/**
	 * Looks ahead without moving position; only nextElement advances.
	 */
	public synchronized boolean hasMoreElements()
	{
		// Special delimiter handling - multiple consecutive delimiters are folded into one.
	    int tempPosition = position;
	    while ((tempPosition < s.length()) && (s.charAt(tempPosition) == delimiter))
	    {
	    	tempPosition++;
	    }
	    return tempPosition < s.length();
	}
	
	
	public synchronized String nextToken()
	{
		return (String)nextElement();
	}
	

	/**
	 * When no tokens are left, returns an empty string rather than throwing.
	 */
	public synchronized Object nextElement()
	{	
		StringBuffer buffer = new StringBuffer();

		try
		{
			// Special delimiter handling - multiple consecutive delimiters are folded into one.
			while ((position < s.length()) && (s.charAt(position) == delimiter))
			{
				position++;
			}
			
	    	// Read characters until delimiter found
	    	while (position < s.length())
	    	{
	    		char c = s.charAt(position);
	    		if (c == delimiter)
	    		{
	    			break;
	    		}

	    		buffer.append(c);
	    		position++;
	    	}
	    	// Steps past the delimiter that ended the token. At the end of the string this moves
	    	// past the length, which the loops' bound checks tolerate.
	    	position++;
		}
		catch (Exception e)
		{
			// Fail - put what we have
		}
		
		return buffer.toString();
	}
	
}
