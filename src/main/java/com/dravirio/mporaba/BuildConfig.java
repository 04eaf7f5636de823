package com.dravirio.mporaba;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
