/*
 * Base dialog whose constructors all call initView, which sets no title bar, a transparent window
 * background, full opacity and centred gravity. mLayoutParams keeps the window attributes, so
 * subclasses and the alpha constructor can change them and apply them with setAttributes.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.galdalio.clash.R;

/**
 * Base of the app's dialogs: no title, transparent window background, centred.
 */
public class RxDialog extends Dialog {

    protected Context mContext;
    protected WindowManager.LayoutParams mLayoutParams;

    public RxDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    public RxDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    public RxDialog(Context context) {
        super(context);
        initView(context);
    }

    /**
     * @param alpha   window transparency, 0 to 1
     * @param gravity window position, a Gravity value
     */
    public RxDialog(Context context, float alpha, int gravity) {
        super(context);
        initView(context);
        // Replaces the defaults that initView just set; the changes only take effect through
        // setAttributes below.
        mLayoutParams.alpha = alpha;
        mLayoutParams.gravity = gravity;
        getWindow().setAttributes(mLayoutParams);
    }

    private void initView(Context context) {
        // requestWindowFeature must come before any content is set, which holds because every
        // constructor calls initView before a subclass can call setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        mContext = context;
        mLayoutParams = window.getAttributes();
        mLayoutParams.alpha = 1f;
        mLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(mLayoutParams);
    }

    /**
     * Full screen width, height of the content.
     */
    public void setFullScreenWidth() {
        Window window = getWindow();
        // Removes the decor view's default padding, which would otherwise leave margins at the
        // sides despite MATCH_PARENT.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
}
