/*
 * A FrameLayout with no added behaviour; its two constructors take the attributes and style that
 * layout inflation passes in.
 */
package com.cylara.mobiaudit.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of the navigation drawer.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
