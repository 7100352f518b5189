/*
 * Static helpers for padding, emptiness checks, splitting on one delimiter, filtering characters
 * and lenient parsing of numbers and booleans from strings. The parsers never throw: any failure
 * yields the caller's default, and the one-argument overloads supply zero or false. boolValue
 * builds on intValue, and split and removeCharacters build on isNullOrEmpty.
 */
package com.garsazo.common.util;

import java.util.Vector;

public class StringUtils {
	
	/**
	 * A value that already has noOfChars or more characters comes back unchanged, so nothing is
	 * ever truncated; otherwise padChar is added before or after it, e.g. pad("7", 3, '0', true)
	 * gives "007".
	 */
	public static String pad( String value, int noOfChars, char padChar, boolean padBefore ) {
		if( value == null )
			return null;
		int len = value.length();
		if( len < noOfChars ) {
			StringBuffer buf = new StringBuffer();
			if( ! padBefore )
				buf.append( value );
			for( int i = len; i < noOfChars; i++ )
				buf.append( padChar );
			if( padBefore )
				buf.append( value );
			return buf.toString();
		}
		return value;
	}

	public static boolean isNullOrEmpty( String s ) {
		return isNullOrEmpty( s, false );
	}
	
	/**
	 * A whitespace-only string counts as empty only when trimString is true.
	 */
	public static boolean isNullOrEmpty( String s, boolean trimString ) {
		if( s == null )
			return true;
		if( s.length() == 0 )
			return true;
		if( trimString )
			if( s.trim().length() == 0 )
				return true;
		return false;
	}
	
	public static String[] split( String s ) {
		return split( s, ',' );
	}
	
	/**
	 * Empty tokens between delimiters are kept, but a trailing one is dropped because the buffer
	 * is flushed at the end only when non-empty, so "a,,b," gives ["a", "", "b"]. Null or empty
	 * input returns a one-element array holding that same input.
	 */
	public static String[] split( String s, char delimiter ) {
		Vector vector = new Vector();
		String[] stringArray = { "" };
		
		/* Collect characters into the buffer, flushing it
		   as a token at each delimiter. */
		
		StringBuffer buffer = new StringBuffer();
		if( ! isNullOrEmpty( s ) ) {
			char[] characterArray = s.toCharArray();
			for( int i = 0; i < characterArray.length; i++ ) {
				if( characterArray[ i ] == delimiter ) {
					vector.addElement( buffer.toString() );
					buffer = new StringBuffer(); 
					}
				else
					buffer.append( characterArray[ i ] );
				}
			if( buffer.length() > 0 )
				vector.addElement( buffer.toString() );
			}
		
		/* no tokens (null or empty input): return 
		the input as a single array element */
			
		if( vector.size() == 0 )
			vector.addElement( s );
			
		stringArray = new String[ vector.size() ];
		vector.copyInto( stringArray );
		return stringArray;
	}
	
	public static String removeCharacters( String s, String characters ) {
		return removeCharacters( s, characters, false );
	}
	
	/**
	 * Null or empty s gives "" rather than null, and empty characters returns s as is. With
	 * inclusive only the listed characters are kept, otherwise they are removed: for "a-b-c" and
	 * "-", false gives "abc" and true gives "--".
	 */
	public static String removeCharacters( String s, String characters, boolean inclusive ) {
		if( isNullOrEmpty( s ) )
			return "";
		if( isNullOrEmpty( characters ) )
			return s;
		StringBuffer originalBuffer = new StringBuffer( s );
		StringBuffer newBuffer = new StringBuffer();
		for( int i = 0; i < originalBuffer.length(); i++ ) {
			char ch = originalBuffer.charAt( i );
			if( inclusive ) {
				if( characters.indexOf( ch ) > -1 )
					newBuffer.append( ch );
				}
			else {
				if( characters.indexOf( ch ) == -1 )
					newBuffer.append( ch );
				}
			}
		originalBuffer = null;
		return newBuffer.toString();
	}
	
	public static int intValue( String s ) {
        return intValue( s, 0 );
		}
		
	/**
	 * Any parse failure returns defaultValue, including null and text with surrounding spaces.
	 */
	public static int intValue( String s, int defaultValue ) {
        int i = 0;
		try {
            i = Integer.parseInt( s );
			}
		catch ( Exception nfe ) {
            i = defaultValue;
			}
        return i;
		}
		
	public static float floatValue( String s ) {
        return floatValue( s, 0.0f );
		}
		
	public static float floatValue( String s, float defaultValue ) {
        float f = 0.0f;
		try {
            f = Float.parseFloat( s );
			}
		catch ( Exception nfe ) {
            f = defaultValue;
			}
        return f;
		}
		
	public static double doubleValue( String s ) {
        return doubleValue( s, 0.0 );
		}
		
	public static double doubleValue( String s, double defaultValue ) {
        double d = 0.0;
		try {
            d = Double.parseDouble( s );
			}
		catch ( Exception nfe ) {
            d = defaultValue;
			}
        return d;
		}
		
	public static boolean boolValue( String s ) {
        return boolValue( s, false );
	}
		
	/**
	 * The checks run in order: "on" in any case, then a first letter of t or y for true and f or n
	 * for false, then an integer, where nonzero is true. The inputs "0", unparsable text, null,
	 * and the empty string (whose charAt(0) throws) all return defaultValue rather than false.
	 */
	public static boolean boolValue( String s, boolean defaultValue ) {
		try {
            if( s != null ) {
				if( s.equalsIgnoreCase( "on" ) )
                    return true;
				if( Character.toLowerCase( s.charAt( 0 ) ) == 't' )
                    return true;
				if( Character.toLowerCase( s.charAt( 0 ) ) == 'y' )
                    return true;
				if( Character.toLowerCase( s.charAt( 0 ) ) == 'f' )
                    return false;
				if( Character.toLowerCase( s.charAt( 0 ) ) == 'n' )
                    return false;
				if( intValue( s, 0 ) == 0 ) {
					return defaultValue;
					}
				else {
                    return true;
					}
				}
			}
		catch ( Exception e ) {
			return defaultValue;
			}
		return defaultValue;
	}
			
}
