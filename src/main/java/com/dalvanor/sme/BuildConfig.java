package com.dalvanor.sme;

public final class BuildConfig {
	
	  public static final boolean DEBUG = true;
	
}
