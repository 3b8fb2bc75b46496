package ai.welratec.typeless2;

public final class BuildConfig
{
	public static final String APPLICATION_ID = "ai.welratec.typeless2";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
	public static final int VERSION_CODE = 157;
	public static final String VERSION_NAME = "0.9.119";
	public static final boolean BIGRAM_ENABLED = true;
	public static final boolean PRIVATE_TRIAL = false;
	public static final String SPEECH_API_KEY = "YOUR_SPEECH_API_KEY";
}
