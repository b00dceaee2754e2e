package br.com.aldetra.tv;

public final class BuildConfig {
    public static final boolean DEBUG       = false;
    public static final String  APPLICATION_ID = "br.com.aldetra.tv.firetv";
    public static final String  BUILD_TYPE  = "release";
    public static final int     VERSION_CODE = 40;
    public static final String  VERSION_NAME = "0.1.42-firetv.1";
    public static final boolean IS_FIRE_TV  = true;
    public static final String  PLATFORM_NAME = "Amazon Fire TV / Fire OS";
    public static final String  LICENSING_BASE_URL = "https://activation.example";
    public static final String  LICENSING_PUBLIC_KEY_B64 = "IQc6kTCwPeoyvlDXDAJHw3ij2df7ghybjfBfN0ecliU=";
}
