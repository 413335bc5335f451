/*
 * A consent dialog with two document links and agree and disagree buttons. showDialog centres and
 * shows the window, then wires four views. The two links start AgreementAndPrivacyActivity from
 * the given context without dismissing the dialog. The buttons report to an ActivityLinkListener
 * and leave the dialog open for the listener to close.
 */
package com.galdalio.clash.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdalio.clash.R;
import com.galdalio.clash.act.AgreementAndPrivacyActivity;

public class SplashDialog extends Dialog {

    /**
     * Stays null until setOnDialogClickListener runs. Agree and disagree taps are dropped until
     * then.
     */
    private ActivityLinkListener listener;

    public SplashDialog(Context context) {
        super(context);
        setContentView(R.layout.splash_dialog_layout);
        // An outside tap does not close it, so a choice has to come from the buttons.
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

        show();

        TextView tvYszc = findViewById(R.id.tvYszc);
        TextView tvYhxy = findViewById(R.id.tvYHYy);
        // The disagree and agree buttons reuse the same view ids as the cancel and finish buttons
        // in the pay confirmation layout.
        TextView tvDisagree = findViewById(R.id.tv_pay_cancle);
        TextView tvAgree = findViewById(R.id.tv_pay_finish);

        tvYszc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No new-task flag is added, so the context passed in should be an Activity that
                // can start another activity directly.
                Intent intent = new Intent(
                        context,
                        AgreementAndPrivacyActivity.class);

                // The extra key "agreement" is shared by both links. Only the value differs,
                // "privacy_agreement" here and "user_agreement" below.
                intent.putExtra(
                        "agreement",
                        "privacy_agreement");

                context.startActivity(intent);
            }
        });

        tvYhxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        context,
                        AgreementAndPrivacyActivity.class);

                intent.putExtra(
                        "agreement",
                        "user_agreement");

                context.startActivity(intent);
            }
        });

        tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onDisagreeClickListener();
                }
            }
        });
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    // Agreement is only reported. Dismissing the dialog and moving on are up to
                    // the listener.
                    getListener().onAgreeClickListener();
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
        void onAgreeClickListener();

        void onDisagreeClickListener();
    }
}
