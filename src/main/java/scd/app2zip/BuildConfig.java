package scd.app2zip;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
