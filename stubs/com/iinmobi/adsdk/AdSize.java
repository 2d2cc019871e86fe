/* Stand-in for the iinmobi ad SDK's AdSize (not the vendor's code): the banner sizes TestActivity asks for. */
package com.iinmobi.adsdk;

public enum AdSize {
	BANNER, SMART_BANNER
}
