/*
 * A confirmation dialog whose confirm button reports agreement only when a checkbox is ticked.
 * showDialog centres and shows the window, then wires cancel to onDisagreeClickListener and
 * confirm to onAgreeClickListener. Confirming without the tick shows a toast and leaves the dialog
 * open. An outside tap does not close it.
 */
package com.galdalio.clash.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdalio.clash.R;
import com.galdalio.clash.view.RxToast;

public class DialogSureCancelLogOut extends Dialog {


    private ActivityLinkListener listener;

    public DialogSureCancelLogOut(Context context) {
        super(context);
        setContentView(R.layout.dialog_log_out_false);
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
        CheckBox cbXhe = findViewById(R.id.cbXhe);
        TextView tvCancel = findViewById(R.id.tv_cancel);
        TextView tvSure = findViewById(R.id.tv_sure);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null){
                    getListener().onDisagreeClickListener();
                }
            }
        });
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, confirm does nothing at all: no check and no toast.
                if (getListener()!=null){
                    // The checkbox is read at click time, so ticking it after the dialog appears
                    // counts.
                    if (cbXhe.isChecked()){
                            getListener().onAgreeClickListener();
                        }else {
                            // The text comes from the context passed to showDialog. The user can
                            // tick the box and tap again.
                            RxToast.info(context.getString(R.string.checkStr));
                    }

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
