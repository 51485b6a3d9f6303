package jaldetor.jaldetor.com.amanshs3lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jaldetor.jaldetor.com.amanshs3lib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "natural";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String PREFERENCES_FILE = "Apptao_Settings";
}
