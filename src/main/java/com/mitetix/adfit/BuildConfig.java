package com.mitetix.adfit;

public final class BuildConfig {
    public static final String ADAPTER_VERSION = "2.0.4";
}
