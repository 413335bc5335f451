/*
 * A seek bar that takes a drag only when the press starts on the thumb. A press anywhere else on
 * the track is refused, so the value cannot be jumped to by tapping.
 */
package com.galdalio.clash.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

//自定义的seekbar  滑块的范围限定
public class SlidingVerification extends AppCompatSeekBar {

    public SlidingVerification(Context context) {
        super(context);
    }

    public SlidingVerification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingVerification(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {// 设置滑动范围
        int left = getThumb().getBounds().left;
        int right = getThumb().getBounds().right;
        int px = (int) ev.getX();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only the x position is tested against the thumb bounds. With bounds 40..90, a press
            // at x=120 returns false, and the rest of that gesture never reaches this view.
            if (px < left || px > right) {
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
