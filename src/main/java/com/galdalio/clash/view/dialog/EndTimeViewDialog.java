/*
 * Shows a centred dialog with one of three bundled images chosen by num, plus a close icon and a
 * recharge button. The constructor runs initDialog to set the layout first, then setupContent to
 * look up views and bind clicks. A tap on the image and a tap on the button both go to
 * onRechargeClickListener. The close icon goes to onCancelClickListener. The caller must show the
 * dialog and register the listener.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import com.galdalio.clash.R;

public class EndTimeViewDialog extends Dialog {


    /**
     * Stays null unless setOnDialogClickListener is called, and each handler checks it.
     */
    private OnDialogClickListener listener;

    public EndTimeViewDialog(Context context, int num) {
        super(context);
        initDialog();
        setupContent(context, num);
    }

    // 根据num设置图片，并设置点击事件
    private void setupContent(Context context, int num) {
        // 获取活动图片视图并设置图片资源
        ImageView ivActivityImg = findViewById(R.id.ivActivityImg);
        // Only 1, 2 and 3 set an image. A value such as 0 or 4 leaves ivActivityImg with whatever
        // the layout gives it.
        if (num == 1) {
            ivActivityImg.setImageResource(R.drawable.endtimeversionone);
        } else if (num == 2) {
            ivActivityImg.setImageResource(R.drawable.endtimeversiontwo);
        } else if (num == 3) {
            ivActivityImg.setImageResource(R.drawable.endtimeversionthree);
        }


        // 获取关闭按钮和充值按钮，设置各自的点击事件
        ImageView icActivityClose = findViewById(R.id.icActivityClose);
        AppCompatButton abRecharge = findViewById(R.id.abRecharge);

        icActivityClose.setOnClickListener(this::handleCancelClick);
        // The image itself is clickable and routed to recharge, like the button below.
        ivActivityImg.setOnClickListener(this::handleImageClick);
        abRecharge.setOnClickListener(this::handleRechargeClick);
    }

    private void handleCancelClick(View view) {
        // Notifies only; closing the dialog is left to the listener.
        if (listener != null) {
            listener.onCancelClickListener();
        }
    }

    // 图片点击与充值按钮共用同一回调
    private void handleImageClick(View view) {
        if (listener != null) {
            listener.onRechargeClickListener();
        }
    }

    private void handleRechargeClick(View view) {
        if (listener != null) {
            listener.onRechargeClickListener();
        }
    }



    public void initDialog() {
        setContentView(R.layout.endtime_dialog_view_layout);
        // A tap outside dismisses without calling either listener method.
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

    }

    /**
     * 设置支付弹框点击监听
     */
    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    public interface OnDialogClickListener {

        void onCancelClickListener();

        void onRechargeClickListener();

    }
}
