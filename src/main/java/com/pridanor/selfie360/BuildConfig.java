package com.pridanor.selfie360;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
