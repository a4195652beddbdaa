package cz.peltetix.android.PFM5001;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "cz.peltetix.android.PFM5001";
    public final static String BUILD_TYPE = "release";
    public final static String VERSION_NAME = "21.0.0";
    public final static int VERSION_CODE = 210000;
}
