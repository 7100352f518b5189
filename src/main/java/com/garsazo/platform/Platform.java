/*
 * Holds one process-wide PlatformClassFactory, read and written under the class lock; getFactory
 * returns null until setFactory runs.
 */
package com.garsazo.platform;

public class Platform {

	private static PlatformClassFactory factory = null;
	
	public synchronized static void setFactory( PlatformClassFactory newFactory ) {
		factory = newFactory;
	}
	
	public synchronized static PlatformClassFactory getFactory() {
		return factory;
	}
    
}
