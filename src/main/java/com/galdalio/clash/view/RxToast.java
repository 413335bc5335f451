/*
 * Shows toasts inflated from toast_layout, with the toast_frame background tinted in a colour for
 * each kind and an icon unless the icon resource is 0. Every public show method goes through
 * custom, which moves to the main thread, and then show, which cancels the toast kept in
 * currentToast before the new one appears. doubleClickExit keeps its own timestamp for a
 * press-twice-to-exit gesture and runs on the caller's thread.
 */
package com.galdalio.clash.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galdalio.clash.R;
import com.galdalio.clash.util.CommonUtils;
import com.galdalio.clash.util.ThreadUtils;

/**
 * Coloured toasts with an icon (layout toast_layout); the last one is replaced by the next.
 */
public class RxToast {

    private static final int ERROR_COLOR = Color.parseColor("#D50000");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int WARNING_COLOR = Color.parseColor("#FFA900");
    private static final int NORMAL_COLOR = Color.parseColor("#353A3E");

    /**
     * Milliseconds; a second doubleClickExit call within this gap means exit.
     */
    private static final long EXIT_INTERVAL = 2000;

    /**
     * The toast last shown; it is cancelled before the next one is built, so toasts replace each
     * other instead of queueing.
     */
    private static Toast currentToast;
    /**
     * Time of the pending first press in milliseconds; 0 means no press is pending.
     */
    private static long lastExitClick;

    public static void info(String message) {
        custom(message, Toast.LENGTH_SHORT, R.drawable.ic_info_outline_white_48dp, INFO_COLOR);
    }

    public static void error(String message) {
        error(message, Toast.LENGTH_SHORT);
    }

    public static void error(String message, int duration) {
        custom(message, duration, R.drawable.ic_error_outline_white_48dp, ERROR_COLOR);
    }

    public static void success(String message) {
        success(message, Toast.LENGTH_SHORT);
    }

    public static void success(String message, int duration) {
        custom(message, duration, R.drawable.ic_check_white_48dp, SUCCESS_COLOR);
    }

    public static void warning(String message) {
        custom(message, Toast.LENGTH_SHORT, R.drawable.ic_error_outline_white_48dp, WARNING_COLOR);
    }

    /**
     * A plain toast without icon.
     */
    public static void showToast(String message) {
        // An icon resource of 0 makes show hide the icon view.
        custom(message, Toast.LENGTH_SHORT, 0, NORMAL_COLOR);
    }

    /**
     * True on the second call within two seconds; the first call shows the message (or the
     * default one when it is empty) and returns false.
     */
    public static boolean doubleClickExit(String message) {
        long now = System.currentTimeMillis();
        // Example: with lastExitClick 0, a press at 10000 shows the toast and stores 10000; a
        // press at 11500 (gap 1500, not above 2000) returns true, while one at 12500 (gap 2500)
        // starts over.
        if (now - lastExitClick > EXIT_INTERVAL) {
            lastExitClick = now;
            showToast(TextUtils.isEmpty(message) ? "再按一次退出" : message);
            return false;
        }
        // Clearing the timestamp means the next press counts as a new first press again.
        lastExitClick = 0;
        return true;
    }

    private static void custom(final String message, final int duration, final int iconRes, final int tintColor) {
        // Runs at once on the main thread and is posted otherwise, because the Toast and the
        // inflated views need the main thread.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(message, duration, iconRes, tintColor);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static void show(String message, int duration, int iconRes, int tintColor) {
        // The application context, so a toast may outlive the screen that asked for it.
        Context context = CommonUtils.getApp();
        if (currentToast != null) {
            currentToast.cancel();
        }
        Toast toast = Toast.makeText(context, message, duration);
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ImageView icon = layout.findViewById(R.id.toast_icon);
        TextView text = layout.findViewById(R.id.toast_text);
        View root = layout.findViewById(R.id.toast_root);

        Drawable frame = ContextCompat.getDrawable(context, R.drawable.toast_frame);
        if (frame != null) {
            // mutate gives this toast its own drawable state, so the colour filter does not change
            // the frame of other toasts with a different colour.
            frame = frame.mutate();
            frame.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            root.setBackground(frame);
        }
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        text.setText(message);
        text.setTextColor(Color.WHITE);

        // The inflated layout replaces the default view that makeText built; setView is
        // deprecated, hence the suppression on the method.
        toast.setView(layout);
        currentToast = toast;
        toast.show();
    }
}
