/*
 * A two-button payment confirmation with a fixed layout. showDialog centres and shows the window,
 * then maps the cancel tap to onCancelClickListener and the finish tap to onFinishClickListener.
 * Nothing in the layout is filled from code.
 */
package com.galdalio.clash.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdalio.clash.R;

public class PayConfirmDialog extends Dialog {


    /**
     * Stays null until setOnDialogClickListener runs, and every tap checks it.
     */
    private ActivityLinkListener listener;

    public PayConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.pay_confirm_layout);
        // An outside tap leaves the dialog open, so a choice goes through the two buttons.
        setCanceledOnTouchOutside(false);
    }

    @SuppressLint("SetTextI18n")
    public void showDialog(Context context) {
        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        // Handlers are bound after show(). Calling showDialog again replaces them on the same
        // views.
        show();

        TextView tvCancel = findViewById(R.id.tv_pay_cancle);
        TextView tvFinish = findViewById(R.id.tv_pay_finish);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onCancelClickListener();
                }
            }
        });
        tvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    // Neither handler dismisses the dialog; the listener decides.
                    getListener().onFinishClickListener();
                }
            }
        });
    }

    public void setOnDialogClickListener(ActivityLinkListener listener) {
        this.listener = listener;
    }

    private ActivityLinkListener getListener() {
        return listener;
    }

    public interface ActivityLinkListener {
        void onFinishClickListener();

        void onCancelClickListener();
    }
}
