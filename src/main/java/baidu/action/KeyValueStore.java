/*
 * Stores typed settings in SqliteKvStore by writing every value as a string and parsing it back on
 * read. Each named getter or setter passes a fixed key to a generic helper. The helpers open a new
 * SqliteKvStore on every call, catch storage and parse errors, log them at debug level and fall
 * back to a default. Numbers and booleans therefore go out through String.valueOf and come back
 * through the matching parse call, and a missing or unparsable entry reads as 0, 0L or the
 * caller's default.
 */
package baidu.action;

import android.content.Context;
import android.text.TextUtils;

public class KeyValueStore {

	/**
	 * Oaid 来源
	 */
	private static final String SP_KEY_OAID_SOURCE = "oaid_source";
	/**
	 * Cuid 来源
	 */
	private static final String SP_KEY_CUID_SOURCE = "cuid_source";
	/**
	 * 激活事件标记
	 */
	private static final String SP_KEY_NOT_UPLOAD_IS_ACTIVATE = "not_upload_is_activate";
	/**
	 * 保存用户开始启动时间
	 */
	private static final String SP_KEY_NOT_UPLOAD_START_TIME = "not_upload_start_time";
	/**
	 * 事件时长
	 */
	private static final String SP_KEY_DURATION_TIME = "duration_time";
	/**
	 * 用户 1 天留存时间
	 */
	private static final String SP_KEY_RETAIN_1DAY_TIME = "retain_1day_time";
	/**
	 * 启动时间
	 */
	private static final String SP_KEY_START_APP_TIME = "start_app_time";

	/**
	 * 隐私合规状态
	 */
	private static final String SP_KEY_PRIVACY_STATUS = "privacy_status";

	/**
	 * 会话结束时间
	 */
	private static final String SP_KEY_SESSION_END_TIME = "SessionEndTime";

	/**
	 * 会话开始时间
	 */
	private static final String SP_KEY_SESSION_START_TIME = "SessionStartTime";

	/**
	 * 会话间隔时间
	 */
	private static final String SP_KEY_SESSION_INTERVAL = "SessionIntervalTime";

	/**
	 * sdk 激活时间
	 */
	private static final String SP_KEY_ACTIVATE_TIME = "activate_time";
	/**
	 * 应用首次初始化时间
	 */
	private static final String SP_KEY_APP_FIRST_INIT_TIME = "AppFirstInitTime";

	/**
	 * 激活时间间隔
	 */
	private static final String SP_KEY_ACTIVATE_INTERVAL = "ActivateIntervalTime";


	/**
	 * Defaults to 30 * 1000L = 30 000 ms when no interval is stored or the stored text does not
	 * parse.
	 */
	public static long getSessionIntervalTime(Context cxt){
		return getLongOr(cxt, SP_KEY_SESSION_INTERVAL, 30 * 1000L);
	}

	public static Long getStartAppTime(Context cxt) {
		return getLong(cxt, SP_KEY_START_APP_TIME);
	}

	public static Long getDurationTime(Context cxt) {
		return getLong(cxt, SP_KEY_DURATION_TIME);
	}

	public static Long getRetain1dayTime(Context cxt) {
		return getLong(cxt, SP_KEY_RETAIN_1DAY_TIME);
	}

	public static int getNotUploadIsActivate(Context cxt) {
		return getInt(cxt, SP_KEY_NOT_UPLOAD_IS_ACTIVATE);
	}

	public static int getOaidSource(Context cxt){
		return getInt(cxt, SP_KEY_OAID_SOURCE);
	}

	public static int getCuidSource(Context cxt){
		return getInt(cxt, SP_KEY_CUID_SOURCE);
	}
	public static long getNotUploadStartTime(Context cxt) {
		return getLong(cxt, SP_KEY_NOT_UPLOAD_START_TIME);
	}
	/**
	 * Defaults to 30 days in milliseconds. The int product 30*24*60*60 = 2 592 000 fits in an int,
	 * and the final multiply by 1000L runs in long, giving 2 592 000 000 without overflow.
	 */
	public static long getActivateIntervalTime(Context cxt) {
		return getLongOr(cxt, SP_KEY_ACTIVATE_INTERVAL, 30 * 24 * 60 * 60 * 1000L);
	}

	/**
	 * Uses the literal key "oaid" where the other accessors use constants; setOaid writes to the
	 * same literal key.
	 */
	public static String getOaid(Context cxt) {
		return getString(cxt, "oaid");
	}

	public static long getSessionEndTime(Context cxt) {
		return getLong(cxt, SP_KEY_SESSION_END_TIME);
	}

	public static long getSessionStartTime(Context cxt) {
		return getLong(cxt, SP_KEY_SESSION_START_TIME);
	}

	public static long getActivateTime(Context cxt) {
		return getLong(cxt, SP_KEY_ACTIVATE_TIME);
	}
	public static long getAppFirstInitTime(Context cxt) {
		return getLong(cxt, SP_KEY_APP_FIRST_INIT_TIME);
	}
	public static void setSessionStartTime(Context cxt, long time){
		saveLong(cxt, SP_KEY_SESSION_START_TIME, time);
	}
	public static void setSessionEndTime(Context cxt, long time){
		saveLong(cxt, SP_KEY_SESSION_END_TIME, time);
	}
	public static void setDurationTime(Context cxt, long time){
		saveLong(cxt, SP_KEY_DURATION_TIME, time);
	}
	public static void setCuidSource(Context cxt, int source){
		putInt(cxt, SP_KEY_CUID_SOURCE, source);
	}

	public static void setNotUploadIsActivate(Context cxt, int isActivate){
		putInt(cxt, SP_KEY_NOT_UPLOAD_IS_ACTIVATE, isActivate);
	}

	public static void setNotUploadStartTime(Context cxt, long time){
		saveLong(cxt, SP_KEY_NOT_UPLOAD_START_TIME, time);
	}

	public static void setOaidSource(Context cxt, int source){
		putInt(cxt, SP_KEY_OAID_SOURCE, source);
	}

	public static void setStartAppTime(Context cxt, long time){
		saveLong(cxt, SP_KEY_START_APP_TIME, time);
	}

	public static void setRetain1dayTime(Context cxt, long time){
		saveLong(cxt, SP_KEY_RETAIN_1DAY_TIME, time);
	}
	public static void setActivateIntervalTime(Context cxt, long time){
		saveLong(cxt, SP_KEY_ACTIVATE_INTERVAL, time);
	}

	public static int getPrivacyStatus(Context cxt) {
		return getInt(cxt, SP_KEY_PRIVACY_STATUS);
	}

	public static void setPrivacyStatus(Context cxt, int status) {
		putInt(cxt, SP_KEY_PRIVACY_STATUS, status);
	}

	public static void setActivateTime(Context cxt, long time) {
		saveLong(cxt, SP_KEY_ACTIVATE_TIME, time);
	}
	public static void setAppFirstInitTime(Context cxt, long time) {
		saveLong(cxt, SP_KEY_APP_FIRST_INIT_TIME, time);
	}

	/**
	 * 设置 Oaid
	 */
	public static void setOaid(Context cxt, String oaid) {
		putString(cxt, "oaid", oaid);
	}

	/**
	 * A missing key reads as 0L, so callers cannot tell an unset time from a stored zero.
	 */
	public static long getLong(Context cxt, String key) {
		return getLongOr(cxt, key, 0L);
	}

	/**
	 * Example: stored text "1700" returns 1700L. Stored text "abc" throws NumberFormatException,
	 * which is logged, and valueDef is returned. An empty or missing value skips parsing and also
	 * returns valueDef.
	 */
	public static long getLongOr(Context cxt, String key, long valueDef) {
		String data = getString(cxt, key);
		if (!TextUtils.isEmpty(data)) {
			try {
				return Long.parseLong(data);
			} catch (NumberFormatException exception) {
				ActionLog.logDebug("get long data from sp error:" + exception.getMessage());
			}
		}
		return valueDef;
	}

	public static int getInt(Context cxt, String key) {
		return getIntOr(cxt, key, 0);
	}

	public static int getIntOr(Context cxt, String key, int valueDef) {
		String data = getString(cxt, key);
		if (!TextUtils.isEmpty(data)) {
			try {
				return Integer.parseInt(data);
			} catch (NumberFormatException exception) {
				ActionLog.logDebug("get int data from sp error:" + exception.getMessage());
			}
		}
		return valueDef;
	}

	/**
	 * Any stored text other than a case-insensitive "true" parses as false; only an empty or
	 * missing value returns valueDef.
	 */
	public static boolean getBoolean(Context cxt, String key, boolean valueDef) {
		String data = getString(cxt, key);
		if (!TextUtils.isEmpty(data)) {
			try {
				return Boolean.parseBoolean(data);
			} catch (NumberFormatException exception) {
				ActionLog.logDebug("get boolean data from db error:" + exception.getMessage());
			}
		}
		return valueDef;
	}

	public static String getString(Context cxt, String key) {
		return getStringOr(cxt, key, "");
	}

	/**
	 * An empty or null key returns null without touching the database. Otherwise the store's
	 * result replaces valueDef, so valueDef survives only when the lookup throws, and a key with
	 * no row returns the store's null.
	 */
	public static String getStringOr(Context cxt, String key, String valueDef) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		String value = valueDef;
		try {
			// Each read creates a new SqliteKvStore and, with it, a new open helper.
			value = new SqliteKvStore(cxt).getString(key);
		} catch (Exception e) {
			ActionLog.logDebug("get string data from db error:" + e.getMessage());
		}
		return value;
	}

	/**
	 * Stores the decimal text of data; for example, 30000L is stored as "30000", which getLongOr
	 * parses back.
	 */
	public static void saveLong(Context cxt, String key, long data) {
		try {
			putString(cxt, key, String.valueOf(data));
		} catch (Exception exception) {
			ActionLog.logDebug("SharedPreference save data error:" + exception.getMessage());
		}
	}

	public static void putLong(Context cxt, String key, long value) {
		saveLong(cxt, key, value);
	}

	public static void putBoolean(Context cxt, String key, boolean value) {
		try {
			putString(cxt, key, String.valueOf(value));
		} catch (Exception exception) {
			ActionLog.logDebug("set string data to sp error:" + exception.getMessage());
		}
	}

	/**
	 * An empty value or an empty key is dropped without a write, so writing an empty string leaves
	 * any earlier row for that key unchanged.
	 */
	public static void putString(Context cxt, String key, String value) {
		if (TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) {
			return;
		}
		try {
			// The table's UNIQUE on conflict replace rule makes a write to an existing key
			// overwrite its row instead of adding a second row.
			new SqliteKvStore(cxt).putString(key, value);
		} catch (Exception exception) {
			ActionLog.logDebug("set string data from db error:" + exception.getMessage());
		}
	}

	public static void putInt(Context cxt, String key, int value) {
		try {
			putString(cxt, key, String.valueOf(value));
		} catch (Exception exception) {
			ActionLog.logDebug("set int data to sp error:" + exception.getMessage());
		}
	}

}
