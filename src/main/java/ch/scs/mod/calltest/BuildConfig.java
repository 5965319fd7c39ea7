package ch.scs.mod.calltest;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
