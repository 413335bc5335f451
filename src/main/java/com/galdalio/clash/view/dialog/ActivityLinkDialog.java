/*
 * Shows a centred dialog that describes an Activity_ and passes button taps to an
 * ActivityLinkListener. The caller builds it, registers a listener, then calls showDialog, which
 * applies window settings, shows the window and only then binds the views. Type 1 fills the link
 * and command lines, and its confirm tap passes back the activity. Any other type hides those
 * lines and makes confirm a recharge or bind action, chosen by the activity title. No handler
 * dismisses the dialog; that is left to the listener.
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
import com.galdalio.clash.net.http.entity.Activity_;

public class ActivityLinkDialog extends Dialog {

    /**
     * Null until setOnDialogClickListener runs. Every handler checks it, so taps before then do
     * nothing.
     */
    private ActivityLinkListener listener;

    public ActivityLinkDialog(Context context) {
        super(context);
        setContentView(R.layout.act_dialog_layout);
        // An outside tap leaves this dialog open, so the user has to pick a button.
        setCanceledOnTouchOutside(false);
    }

    @SuppressLint("SetTextI18n")
    public void showDialog(final Activity_ activity, String command, int type) {
        // The transparent window background leaves the layout's own shape as the visible frame,
        // and CENTER gravity places it mid-screen.
        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        show();

        TextView tvFinish = findViewById(R.id.tv_pay_finish);
        TextView tvTitle = findViewById(R.id.act_dia_title);
        TextView tvInfo = findViewById(R.id.tv_act_info);
        TextView tvAct_tz = findViewById(R.id.tv_act_tz);
        TextView tvAct_com = findViewById(R.id.tv_act_com);
        TextView tvCancel = findViewById(R.id.tv_pay_cancle);
        View view = findViewById(R.id.viewLine);

        // Only 1 shows the link and command lines. 0, 2 or any other value takes the else branch.
        if (type == 1) {
            tvAct_tz.setText(getContext().getString(R.string.JumpLink) + activity.getRedirectLink());
            // Built as the command label, then the raw command, then the copy-send label, e.g.
            // label + "abc" + suffix.
            tvAct_com.setText(getContext().getString(R.string.command) + command + getContext().getString(R.string.copySend));
            tvInfo.setText(activity.getContent());
            tvTitle.setText(activity.getTitle());

            tvFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        // The same activity given to showDialog is handed back, so the listener
                        // can use its redirect link.
                        getListener().onFinishClickListener(activity);
                    }
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onCancelClickListener();
                    }
                }
            });
        } else {
            tvInfo.setText(activity.getContent());
            tvTitle.setText(activity.getTitle());
            tvAct_tz.setVisibility(View.GONE);
            tvAct_com.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the separator's space in the layout while hiding
            // it.
            view.setVisibility(View.INVISIBLE);
            // The title must match this fixed string exactly to get the recharge action. Any other
            // title gets bind. A null title throws NullPointerException here.
            if(activity.getTitle().equals("新人首充活动")){
                tvFinish.setText(getContext().getString(R.string.GORecharge));
                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getListener() != null){
                            getListener().onGORechargeClickListener();
                        }
                    }
                });
            }else {
                tvFinish.setText(getContext().getString(R.string.binding));
                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getListener() != null) {
                            getListener().onBindClickListener();
                        }
                    }
                });
            }
            // Cancel maps to the same callback in both branches.
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onCancelClickListener();
                    }
                }
            });

        }
    }

    public void setOnDialogClickListener(ActivityLinkListener listener) {
        this.listener = listener;
    }

    private ActivityLinkListener getListener() {
        return listener;
    }

    public interface ActivityLinkListener {


        void onFinishClickListener(Activity_ activity);

        void onCancelClickListener();

        void onBindClickListener();

        void onGORechargeClickListener();
    }
}
