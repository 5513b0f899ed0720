package com.pelrorix.engine.android;

import android.content.Context;

/**
 * The GL view that MainActivity puts on screen.
 */
public class DemoGLSurfaceView extends CustomGLSurfaceView
{
	/**
	 * Adds nothing to CustomGLSurfaceView and only gives the view its own type.
	 */
	public DemoGLSurfaceView(Context context)
	{
		super(context);
	}
}
