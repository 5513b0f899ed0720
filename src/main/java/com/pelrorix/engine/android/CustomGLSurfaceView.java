package com.pelrorix.engine.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view that the engine draws into. A surface created again after the first time means
 * that the GL context was lost, which onResume then restores.
 */
public class CustomGLSurfaceView extends GLSurfaceView
{
	public CustomGLSurfaceView(Context context)
	{
		super(context);
		setRenderer(new ContextRenderer());
	}

	private static class ContextRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * Kept per renderer: the first creation is the normal start, and any later one means the
		 * context was lost.
		 */
		private boolean surfaceCreated = false;

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			if(surfaceCreated)
			{
				MainActivity.contextLost = true;
			}
			surfaceCreated = true;
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
		}

		public void onDrawFrame(GL10 gl)
		{
		}
	}
}
