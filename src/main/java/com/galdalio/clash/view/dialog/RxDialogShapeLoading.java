/*
 * Shows a loading dialog whose only changeable part is the message in the layout's
 * shapeLoadingView. The view is inflated and bound in the constructor, so setLoadingText and
 * setMessage work at any time after construction.
 */
package com.galdalio.clash.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galdalio.clash.R;

/**
 * Loading dialog (layout dialog_shape_loading_view): a spinner above the message in
 * shapeLoadingView.
 */
public class RxDialogShapeLoading extends RxDialog {

    private TextView mLoadingText;

    public RxDialogShapeLoading(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_shape_loading_view, null);
        mLoadingText = view.findViewById(R.id.shapeLoadingView);
        // Taps outside the dialog do not dismiss it, so the loading message stays until code
        // closes it.
        setCanceledOnTouchOutside(false);
        setContentView(view);
    }

    public void setLoadingText(CharSequence text) {
        mLoadingText.setText(text);
    }

    public void setMessage(CharSequence text) {
        // Forwards to setLoadingText, so both setters write the same TextView.
        setLoadingText(text);
    }
}
