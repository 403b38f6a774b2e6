package com.wb.goog.legobdc;

public final class BuildConfig {

  public static final boolean DEBUG = false;
}
