/*
 * Connects an OpenGL view and a video overlay to the native engine through JNI. The constructor
 * installs a renderer whose three callbacks run on the GL thread and pass surface creation, size
 * changes and each frame to native code. The activity passed to nativeInit is the one stored by
 * setActivity, so setActivity has to run before the surface is first created. Pause, resume and
 * focus calls reach the engine after the superclass has handled them, and touches go to Fusion's
 * native touch entry points. The nested video player keeps its state in static fields:
 * createVideoWindow must run before playMovie, and each stop reports the playback position back
 * through nativeUpdateMovieInfo.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view: its renderer drives the native engine, and touches, pause, resume and focus
 * changes are handed on to it.
 */
public class GameGLSurfaceView extends GLSurfaceView 
{
	private static String TAG = "GameGLSurfaceView";
	/**
	 * Static, so every instance shares it; nativeInit receives whatever it holds when the surface
	 * is created, even null if setActivity was never called.
	 */
	private static Activity mActivity = null;

	public GameGLSurfaceView(Context context) 
	{
		super(context);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) 
			{
				// GLSurfaceView calls this again whenever the EGL context is recreated, so the
				// engine can be initialised more than once over the view's life.
				nativeInit(config, mActivity);
			}

			public void onSurfaceChanged(GL10 gl, int w, int h) 
			{
				nativeResize(w, h);
			}

			public void onDrawFrame(GL10 gl) 
			{
				nativeRender();
			}
		});
	}

	public static void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		nativePause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		nativeResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		nativeWindowFocusChanged(hasFocus);
	}

	/**
	 * Each pointer goes to the engine with its pointer index; a cancel drops them all.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The action index names the pointer that went down or up; these are indices, not pointer
		// ids, so after another finger lifts the same finger can arrive under a different index.
		int index = event.getActionIndex();
		switch (event.getActionMasked()) 
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			Fusion.nativeTouchEventDown(index, event.getX(index), event.getY(index), event.getPressure(index));
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event batches every pointer, so each current pointer is sent with its index i
			// rather than only the action index.
			for (int i = 0; i < event.getPointerCount(); i++)
				Fusion.nativeTouchEventMove(i, event.getX(i), event.getY(i), event.getPressure(i));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			Fusion.nativeTouchEventUp(index, event.getX(index), event.getY(index), event.getPressure(index));
			break;
		case MotionEvent.ACTION_CANCEL:
			Fusion.nativeTouchEventCancelAll();
			break;
		}
		// Every touch is consumed, including actions not listed such as ACTION_OUTSIDE, so no
		// parent view receives them.
		return true;
	}

	private static native void nativeInit(EGLConfig config, Activity activity);
	private static native void nativeResize(int w, int h);
	private static native void nativeRender();
	private static native void nativePause();
	private static native void nativeResume();
	private static native void nativeWindowFocusChanged(boolean hasFocus);
	/**
	 * The time is the MediaPlayer position in milliseconds.
	 */
	private static native void nativeUpdateMovieInfo(boolean playing, int curTime);

	/**
	 * Plays the game's movies out of the expansion file, in a window laid over the GL view.
	 */
	public static class GameVideoPlayer 
	{
		private static Context mContext = null;
		private static Activity mActivity = null;
		private static GLSurfaceView mGLView = null;
		private static TextureView mVideoView = null;
		/**
		 * Holds a player from the moment playMovie creates it until stopMovie releases it and sets
		 * the field back to null.
		 */
		private static MediaPlayer mPlayer = null;

		public static void setActivityContext(Context context)
		{
			mContext = context;
		}

		public static void setActivity(Activity activity)
		{
			mActivity = activity;
		}

		public static void setGLView(GLSurfaceView view)
		{
			mGLView = view;
		}

		/**
		 * The window stays hidden until a movie plays.
		 */
		public static TextureView createVideoWindow(Activity activity)
		{
			// Built on mContext, so setActivityContext must have been called first; addContentView
			// adds it after the existing content, so it is drawn over the GL view.
			mVideoView = new TextureView(mContext);
			mVideoView.setVisibility(View.INVISIBLE);
			mVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) 
				{
					// The texture can become available after playMovie has created the player, so
					// the surface is attached here in that case; playMovie covers the opposite
					// order.
					if (mPlayer != null)
						mPlayer.setSurface(new Surface(surface));
				}

				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) 
				{
				}

				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
				{
					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}

				public void onSurfaceTextureUpdated(SurfaceTexture surface) 
				{
				}
			});
			activity.addContentView(mVideoView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return mVideoView;
		}

		/**
		 * Called by the engine: plays the named entry of the expansion file on the UI thread.
		 */
		public static void playMovie(final String filename)
		{
			// The player and the overlay's visibility are handled on the UI thread, whatever
			// thread the engine calls from.
			mActivity.runOnUiThread(new Runnable() {
				public void run() 
				{
					// A movie that is still playing is released first and its position reported,
					// so at most one player exists.
					stopMovie();
					AssetFileDescriptor afd = ExpansionFile.getAssetFileDescriptor(filename);
					if (afd == null) 
					{
						Log.e(TAG, "playMovie: no stored entry " + filename);
						// The engine hears of a missing entry as a stopped movie at position 0.
						nativeUpdateMovieInfo(false, 0);
						return;
					}
					try 
					{
						mPlayer = new MediaPlayer();
						mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						// MediaPlayer keeps its own handle after setDataSource, so the descriptor
						// is closed straight away.
						afd.close();
						if (mVideoView.getSurfaceTexture() != null)
							mPlayer.setSurface(new Surface(mVideoView.getSurfaceTexture()));
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) 
							{
								stopMovie();
							}
						});
						// prepare blocks the UI thread until the file is ready; the overlay is
						// shown only after it succeeds, so a failing file never reveals an empty
						// window.
						mPlayer.prepare();
						mVideoView.setVisibility(View.VISIBLE);
						mPlayer.start();
						// Read right after start, so the reported position is normally 0 or close
						// to it.
						nativeUpdateMovieInfo(true, mPlayer.getCurrentPosition());
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "playMovie: " + filename + " failed", e);
						// stopMovie releases the half-built player, hides the overlay and tells
						// the engine the movie stopped.
						stopMovie();
					}
				}
			});
		}

		/**
		 * Stops a playing movie; does nothing when none plays.
		 */
		public static void backButtonPressed()
		{
			if (mPlayer != null)
				stopMovie();
		}

		private static void stopMovie()
		{
			if (mPlayer == null)
				return;
			// Read before release, because a released player can no longer be queried.
			int position = mPlayer.getCurrentPosition();
			mPlayer.release();
			mPlayer = null;
			// Hiding the overlay uncovers the GL view again.
			mVideoView.setVisibility(View.INVISIBLE);
			nativeUpdateMovieInfo(false, position);
		}
	}
}
