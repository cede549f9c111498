/*
 * Stand-in for the Urban Airship SDK's AirshipConfigOptions, which can't be had here. It holds no
 * keys: the options only tell the stand-in UAirship that the app asked for them.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
