package baidu.action;

/**
 * 签名块格式异常
 * Thrown when an APK has no readable APK Signing Block.
 */
public class SigningBlockException extends Exception {

	/**
	 * Carries a message only, never a cause.
	 */
	public SigningBlockException(String message) {
		super(message);
	}
}
