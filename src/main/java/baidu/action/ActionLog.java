/*
 * Writes SDK log messages to Android Log under one tag and drops empty messages; debug and warn
 * output appears only while the static enabled flag is true, and error and info output is always
 * written.
 */
package baidu.action;

import android.text.TextUtils;
import android.util.Log;

/**
 * Log 输出类
 * warn|debug 由应用层控制
 * error|info 恒输出
 */
public class ActionLog {

	public static boolean enabled = false;

	private static final String TAG = "baidu_action";

	public static void logDebug(String msg) {
		if (enabled && !TextUtils.isEmpty(msg)) {
			Log.d(TAG, msg);
		}
	}

	public static void logError(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Log.e(TAG, msg);
		}
	}

	public static void logInfo(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Log.i(TAG, msg);
		}
	}

	public static void logWarn(String msg) {
		if (enabled && !TextUtils.isEmpty(msg)) {
			Log.w(TAG, msg);
		}
	}

}
