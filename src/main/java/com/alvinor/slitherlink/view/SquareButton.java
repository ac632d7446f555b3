/*
 * Makes the button square by passing the width spec as both specs to the default measure, so the
 * height follows whatever width the parent allows.
 */
package com.alvinor.slitherlink.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button as tall as it is wide.
 */
public class SquareButton extends Button {
    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
