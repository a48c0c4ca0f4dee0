package com.fenvotor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
