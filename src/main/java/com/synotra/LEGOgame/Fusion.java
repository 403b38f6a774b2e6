/*
 * Declares the native engine's entry points: save, cache and write paths, the command line and
 * asset manager, touch input, device strings, the back button, GameCircle state, and registration
 * of APK and expansion zip entries. APKZipFileEntry is the immutable record passed in arrays to
 * addOBBEntriesToFusion.
 */
package com.synotra.LEGOgame;

import android.content.res.AssetManager;

public final class Fusion {

	public static native void addAPKEntry(String packageName, String fileName,
			long start, long length);

	public static native void nativeSetSavePath(String path);
	
	public static native void nativeSetCachePath(String path);
	
	public static native void nativeSetCommandLine(String cl);
	
	public static native void nativeSetWritePath(String path);
	
	public static native void nativeInitializeAssetManager(AssetManager mngr);
	
	/**
	 * Touch calls carry a pointer index plus position and pressure; nativeTouchEventCancelAll
	 * takes no arguments.
	 */
	public static native void nativeTouchEventGestureStart(int index, float x, float y, float pressure);
	public static native void nativeTouchEventGestureEnd(int index, float x, float y, float pressure);
	public static native void nativeTouchEventDown(int index, float x, float y, float pressure);
	public static native void nativeTouchEventMove(int index, float x, float y, float pressure);
	public static native void nativeTouchEventUp(int index, float x, float y, float pressure);
	public static native void nativeTouchEventCancelAll();
	
	public static native void nativeSetDeviceStrings(String model, String product, String manufacturer, String hardware);
	
	public static native boolean nativeBackButtonPressed();
	
	public static native void nativeSetGameCircleEnabled(boolean enabled);
	public static native void nativeSetGameCircleReady(boolean ready);
	public static native void addOBBEntriesToFusion(String filename, APKZipFileEntry[] entries);
	
	public final static class APKZipFileEntry {
		public final String fileName;
		public final long offset;
		/**
		 * When built by ExpansionFile, offset and length are the zip entry's data offset and
		 * compressed length.
		 */
		public final long length;
		
		public APKZipFileEntry(String fileName_, long offset_, long length_){
			fileName = fileName_;
			offset = offset_;
			length = length_;
		}
	}
}
