/*
 * Shows a centred dialog with an image loaded from a URL, a close icon and a recharge button, and
 * forwards each tap to an OnDialogClickListener. The constructor first runs initDialog to set the
 * layout, then loadImage, whose view lookups depend on that layout being in place. The caller
 * still has to call show() and register a listener. Taps made before a listener is set are
 * dropped.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdalio.clash.R;

public class ActivityViewDialog extends Dialog {

    /**
     * Stays null unless setOnDialogClickListener is called.
     */
    private OnDialogClickListener listener;

    public ActivityViewDialog(Context context, String url) {
        super(context);
        initDialog();
        loadImage(context,url);
    }

    // 使用Glide加载图片URL并显示在指定ImageView中，并设置按钮点击事件
    private void loadImage(Context context, String url) {
        // 获取显示活动图片的ImageView实例
        ImageView imageView = findViewById(R.id.ivActivityImg);

        // 使用Glide加载图片URL到imageView中
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(imageView);

        // 获取用于关闭对话框的按钮实例
        ImageView icActivityClose = findViewById(R.id.icActivityClose);

        // 获取用于发起充值的按钮实例
        AppCompatButton abRecharge = findViewById(R.id.abRecharge);


        // 为关闭按钮设置点击事件监听器
        icActivityClose.setOnClickListener(this::handleCancelClick);

        // 为发起充值按钮设置点击事件监听器
        abRecharge.setOnClickListener(this::handleRechargeClick);
    }

    // 处理关闭按钮点击事件的方法
    private void handleCancelClick(View view) {
        // This only notifies; the dialog stays open until the listener dismisses it.
        if (listener != null) {
            listener.onCancelClickListener();
        }
    }

    // 处理发起充值按钮点击事件的方法
    private void handleRechargeClick(View view) {
        if (listener != null) {
            listener.onRechargeClickListener();
        }
    }


    //    弹框初始化方法
    public void initDialog() {
        setContentView(R.layout.activity_dialog_view_layout);
        // A tap outside closes this dialog, and that path calls no listener method.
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

    /**
     * The close icon maps to onCancelClickListener and the recharge button to
     * onRechargeClickListener.
     */
    public interface OnDialogClickListener {

        void onCancelClickListener();

        void onRechargeClickListener();

    }
}
