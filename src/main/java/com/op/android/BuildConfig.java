package com.op.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	final public static boolean DEBUG = false;
}
