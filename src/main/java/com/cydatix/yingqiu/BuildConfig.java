package com.cydatix.yingqiu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
