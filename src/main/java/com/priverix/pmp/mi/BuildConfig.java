package com.priverix.pmp.mi;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
