/*
 * Holds one lazily created singleton behind a synchronized accessor; other classes touch it from
 * their static initializers.
 */
package com.telmerex.mobile.sdk.ble;

public final class BleLibLoader {
	private static BleLibLoader instance;
	
	protected BleLibLoader() {
	}
	
	public synchronized static BleLibLoader getInstance() {
		if( instance == null ) {
			instance = new BleLibLoader();
		}
		
		return instance;
	}
}
