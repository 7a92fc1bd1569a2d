package com.teltavik.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The two-state on/off button of the analytics setting.
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
