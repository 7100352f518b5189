/*
 * Common contract for triggers: scan() polls the device and returns true when the trigger fires,
 * after which getReason() gives its code.
 */
package com.garsazo.zda.agent.triggers;

import com.garsazo.platform.database.Persistent;

import java.util.Vector;

/**
 * An interface all triggers are implementing
 *
 */
public interface Trigger extends Persistent
{
	public void initialize();
	public void uninitialize();
	public void importState(Vector oldTriggers);
	public boolean scan();
	public String getName();
	
	public int getReason();
}
