package com.dortaza.weism;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
