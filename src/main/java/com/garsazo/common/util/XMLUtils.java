package com.garsazo.common.util;

public abstract class XMLUtils {
	
	/**
	 * A null pcData throws. Only 0x20 to 0x7F pass through literally. Any other character becomes
	 * a hex reference padded to four digits, so a tab (0x09) becomes "&#x0009;".
	 */
	public static String encodeEntities( String pcData ) {
		StringBuffer encodedBuffer = new StringBuffer();
		for( int i = 0; i < pcData.length(); i++ ) {
			char ch = pcData.charAt( i );
			switch( ch ) {
				case '&':
					encodedBuffer.append( "&amp;" );
					break;
				case '<':
					encodedBuffer.append( "&lt;" );
					break;
				case '>':
					encodedBuffer.append( "&gt;" );
					break;
				case '"':
					encodedBuffer.append( "&quot;" );
					break;
				case '\'':
					encodedBuffer.append( "&#39;" );
					break;
				default:
					if( ( ch > 0x1F ) && ( ch < 0x80 ) )
						encodedBuffer.append( ch );
					else
						encodedBuffer.append( "&#x" + StringUtils.pad( Integer.toHexString( ch ), 4, '0', true ) + ";" );
				}
			}
		return encodedBuffer.toString();
	}
	
	/**
	 * Recognises lt, gt, amp, apos, quot and numeric references. An unknown named entity is
	 * dropped, and a ';' outside an entity is copied. A second '&' before the closing ';' returns
	 * the input unchanged, and an '&' with no later ';' is copied with the text after it.
	 */
	public static String decodeEntities( String pcData ) {
		boolean insideEntity = false;
		StringBuffer translationBuffer = new StringBuffer();
		StringBuffer entityBuffer = new StringBuffer();
		for( int i = 0; i < pcData.length(); i++ ) {
			char ch = pcData.charAt( i );
			if( ch == '&' ) {
				/* nested &?  invalid entity */
				if( insideEntity )
					return pcData;
				insideEntity = true;
				}
			else
				if( ch == ';' ) {
					/* process entity */
					if( insideEntity ) {
						String entity = entityBuffer.toString();
						if( entity.equals( "lt" ) ) {
							translationBuffer.append( '<' );
							}
						if( entity.equals( "gt" ) ) {
							translationBuffer.append( '>' );
							}
						if( entity.equals( "amp" ) ) {
							translationBuffer.append( '&' );
							}
						if( entity.equals( "apos" ) ) {
							translationBuffer.append( '\'' );
							}
						if( entity.equals( "quot" ) ) {
							translationBuffer.append( '\"' );
							}
						// Named entities also reach this point, but they do not start with '#' and
						// append nothing more. "#x41" and "#65" both give 'A'. A malformed number
						// gives '?'.
						try {
							if( entity.startsWith( "#x" ) )
								translationBuffer.append( ( char )Integer.parseInt( entity.substring( 2 ), 16 ) );
								else
									if( entity.startsWith( "#" ) ) {
										translationBuffer.append( ( char )Integer.parseInt( entity.substring( 1 ) ) );
									}
							}
						catch( Exception ex ) {
							/* malformed numeric entity */
							translationBuffer.append( '?' );
							}
						entityBuffer = new StringBuffer();
						insideEntity = false;
						}
					else
						translationBuffer.append( ch );
					}
				else {
					if( ! insideEntity )
						translationBuffer.append( ch );
					else
						entityBuffer.append( ch );
					}
			}
		if( insideEntity )
			translationBuffer.append( '&' ).append( entityBuffer );
		return translationBuffer.toString();
	}
	
}
