/*
 * Stand-in for the Greystripe ad SDK, an ad service that can't be had here: it lets the app's own
 * code run and shows no ads. Only the members that descrambler.java calls.
 */
package com.greystripe.android.sdk;

import android.content.Context;

public class GSSDK
{
	private GSSDK() {}

	public static GSSDK initialize(Context context, String appId)
	{
		return new GSSDK();
	}

	/** Shows nothing and reports the ad as shown, so the app's ad pacing runs as written. */
	public boolean displayAd(Context context)
	{
		return true;
	}
}
