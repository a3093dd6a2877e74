package com.ValteNor.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
