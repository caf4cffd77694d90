package com.melvolin.halfordsbikemiles;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
