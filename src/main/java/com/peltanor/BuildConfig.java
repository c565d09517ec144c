package com.peltanor;

public final class BuildConfig {
    public final static Boolean debugBuild = false;
    public final static Boolean stagingBuild = false;
    public final static Boolean productionBuild = true;
    public final static Boolean multidexEnabled = false;
    public final static Boolean notifyFatalErrors = debugBuild;
}
