package baidu.action;

/**
 * 动作 SDK 的配置
 * The certificate name is the app's package name once the SDK is initialised; OaidHelper reads the
 * MSA certificate from assets as certName + ".cert.pem".
 */
public class ActionConfig {

	/**
	 * Volatile, so a name set on one thread is seen by readers on others.
	 */
	private static volatile String certName = "";

	public static String getCertName() {
		return certName;
	}

	public static void setCertName(String name) {
		// Null becomes "", so getCertName never returns null.
		certName = name == null ? "" : name;
	}
}
