/*
 * Supplies a snapshot of the current cell tower's identifiers and signal.
 */
package com.garsazo.platform.device;

public interface CellTowerDataProvider {
	CellTowerData getData();
}
