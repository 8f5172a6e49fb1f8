package com.prinono.scan.cn;

/**
 * Build constants of the app: the distribution channel it reports to the servers.
 */
public final class BuildConfig {
    public static final int channel = 1;
}
