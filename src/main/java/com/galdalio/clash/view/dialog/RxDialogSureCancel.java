/*
 * Builds a confirm dialog with a content text, a sure button and a cancel button, all bound in the
 * constructor. The cancel button starts with a handler that cancels the dialog. The sure button
 * has no handler until setSureListener is called. Each setter keeps its listener in a field for
 * the getter and installs it on the button.
 */
package com.galdalio.clash.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galdalio.clash.R;

/**
 * Confirm dialog (layout dialog_sure_false): a text with a sure and a cancel button; cancel closes
 * the dialog until a listener is set.
 */
public class RxDialogSureCancel extends RxDialog {

    private TextView mTvContent;
    private TextView mTvSure;
    private TextView mTvCancel;
    private View.OnClickListener sureListener;
    private View.OnClickListener cancelListener;

    public RxDialogSureCancel(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sure_false, null);
        mTvContent = view.findViewById(R.id.tv_content);
        mTvSure = view.findViewById(R.id.tv_sure);
        mTvCancel = view.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This default handler is the only one that closes the dialog; setCancelListener
                // replaces it, so a custom listener must close the dialog itself if it should.
                cancel();
            }
        });
        setContentView(view);
    }

    public void setContent(String content) {
        mTvContent.setText(content);
    }

    public View.OnClickListener getSureListener() {
        return sureListener;
    }

    public void setSureListener(View.OnClickListener listener) {
        sureListener = listener;
        // Does not close the dialog on its own; passing null removes the handler again.
        mTvSure.setOnClickListener(listener);
    }

    public View.OnClickListener getCancelListener() {
        return cancelListener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
        mTvCancel.setOnClickListener(listener);
    }
}
