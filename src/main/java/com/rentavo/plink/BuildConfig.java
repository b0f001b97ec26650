package com.rentavo.plink;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
