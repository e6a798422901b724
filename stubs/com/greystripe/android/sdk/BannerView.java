/*
 * Stand-in for the Greystripe ad SDK's banner: a plain grey strip in the layout, no ads.
 */
package com.greystripe.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View
{
	public BannerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.GRAY);
	}

	/** Nothing to fetch: the strip stays as it is. */
	public void refresh()
	{
	}
}
