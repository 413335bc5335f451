/*
 * Obtains the device OAID through MdidSdkHelper and hands it to an OaidCallback. The constructor
 * checks the CPU ABI and loads the native library on non-x86 devices. fetchOaid then runs
 * requestIds, which loads the certificate from assets until one init succeeds, sets a timeout and
 * starts the SDK with this object as its listener. The result reaches onSupport either from the
 * SDK or directly from requestIds when an error code is returned, and onSupport queries the
 * supplier only when the architecture check passed.
 */
package baidu.action;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class OaidHelper implements IIdentifierListener {

	public final OaidCallback callbackListener;
	/**
	 * Becomes true after a successful InitCert; while it stays false, every requestIds call reads
	 * the certificate from assets again.
	 */
	public boolean certReady = false;
	/**
	 * Stays false on x86, or when the ABI lookup throws before it is assigned; onSupport then
	 * reports a null OAID without querying the supplier.
	 */
	public boolean archSupported = false;

	public boolean sdkFlag = false;

	public interface OaidCallback {

		void onResult(String oaid);
	}

	public OaidHelper(OaidCallback callback) {

		checkArch("msaoaidsec");

		// A version mismatch is only logged at warn level, and construction continues.
		if (archSupported && MdidSdkHelper.SDK_VERSION_CODE != 20240726) {
			ActionLog.logWarn("SDK version not match. sdk version：" + MdidSdkHelper.SDK_VERSION_CODE + ", helper version：20240726");
		}
		callbackListener = callback;
	}

	/**
	 * Reads ro.product.cpu.abi through reflection on SystemProperties. If loadLibrary throws after
	 * the flag was set to true, the flag stays true.
	 */
	public String checkArch(String libName) {
		try {
			Class classSystemProperties = Class.forName("android.os.SystemProperties");
			Method methodGet = classSystemProperties.getMethod("get", new Class[]{String.class, String.class});
			String abi = (String) methodGet.invoke(classSystemProperties, new Object[]{"ro.product.cpu.abi", ""});
			if (abi.contains("x86")) {
				archSupported = false;
			} else {
				archSupported = true;
				System.loadLibrary(libName);
			}
		} catch (Throwable throwable) {
			// 无法判断或加载失败时保持当前状态
		}

		return "Arch: " + (archSupported ? "Not x86" : "x86");
	}

	public void onSupport(IdSupplier idSupplier) {
		if (callbackListener == null) {
			ActionLog.logWarn("onSupport: callbackListener is null");
			return;
		}
		// A null supplier still triggers the callback with null, so the caller is not left
		// waiting.
		if(idSupplier == null) {
			callbackListener.onResult(null);
			ActionLog.logWarn("onSupport: supplier is null");
			return;

		}
		String oaid = null;
		boolean support = false;
		boolean limitEnabled = false;
		if(archSupported) {
			support = idSupplier.isSupported();
			limitEnabled = idSupplier.isLimited();
			oaid = idSupplier.getOAID();
		}

		String ids = "support: " + (support ? "true" : "false") + "\n" +
				"limit: " + (limitEnabled ? "true" : "false") + "\n" +
				"Is arch Support: " + (archSupported ? "true" : "false") + "\n" +
				"OAID: " + oaid;
		ActionLog.logDebug("onSupport: ids: \n" + ids);
		callbackListener.onResult(oaid);
	}

	public void fetchOaid(Context cxt) {
		requestIds(cxt, true, false, false);
	}

	/**
	 * Error codes hand a new, empty IdSupplierImpl to onSupport at once. The async-delay and
	 * sync-ok codes return without a callback here, leaving delivery to the SDK, which was given
	 * this object as its listener. Unknown codes are only logged.
	 */
	public final void requestIds(Context cxt, boolean isSyncCall, boolean mAbandonSync, boolean isCertPkgReload) {
		if (!certReady) {
			try {
				// 开发者侧将证书文件放到assets目录
				String certPath = ActionConfig.getCertName() + ".cert.pem";
				ActionLog.logDebug("certPath：" + certPath);
				String certPem = readPemFromAssets(cxt, certPath);
				certReady = MdidSdkHelper.InitCert(cxt, certPem);
			} catch (Error e) {
				e.printStackTrace();
			}

			if (!certReady) {

				ActionLog.logWarn("getDeviceIds: cert init failed");
			}
		}

		try {
			// Sets a 5000 ms timeout; an Error thrown by this call is printed, and the request
			// continues.
			MdidSdkHelper.setGlobalTimeout(5000);
		} catch (Error e) {
			e.printStackTrace();
		}

		// If InitSdk throws an Error, errCode becomes the sdk-call-error code, so the callback is
		// invoked below with an empty supplier.
		int errCode = 0;
		try {
			errCode = MdidSdkHelper.InitSdk(cxt, sdkFlag, isSyncCall, mAbandonSync, isCertPkgReload, this);
		} catch (Error e) {
			e.printStackTrace();
			errCode = 1008615;
		}

		IdSupplierImpl supplier = new IdSupplierImpl();

		String msg = "";
		// 错误 & 警告
		switch (errCode) {
			case 1008612:
				msg = "device not supported";
				break;
			case 1008613:
				msg = "failed to load config file";
				break;
			case 1008611:
				msg = "manufacturer not supported";
				break;
			case 1008616:
				msg = "cert not init or check not pass";
				break;
			case 1008615:
				msg = "sdk call error";
				break;
		}
		if (!TextUtils.isEmpty(msg)) {
			ActionLog.logWarn(msg);
			// Passes a freshly constructed supplier rather than null, so onSupport goes through
			// its normal path and, on supported architectures, reads whatever this supplier
			// reports.
			this.onSupport(supplier);
			return;
		}

		// 调试信息
		msg = "";
		switch (errCode) {
			case 1008614:
				msg = "result delay (async)";
				break;
			case 1008610:
				msg = "result ok (sync)";
				break;
		}
		if (!TextUtils.isEmpty(msg)) {
			ActionLog.logDebug(msg);
			return;

		}

		ActionLog.logWarn("getDeviceIds: unknown code: " + errCode);
	}

	/**
	 * Joins the asset's lines with '\n', including a trailing newline after the last line. On
	 * IOException it returns an empty string, which requestIds then passes to InitCert.
	 */
	public static String readPemFromAssets(Context cxt, String path) {
		try {
			InputStream is = cxt.getAssets().open(path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				total.append(line).append('\n');
			}
			return total.toString();
		} catch (IOException ioException) {
			ActionLog.logError("loadPemFromAssetFile failed");
			return "";
		}
	}
}
