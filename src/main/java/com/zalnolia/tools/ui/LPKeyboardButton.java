/*
 * A borderless button look for a keyboard: black centered text at the utility-scaled size 16, with
 * parame used as the default style attribute.
 */
package com.zalnolia.tools.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

public class LPKeyboardButton extends TextView {

	public LPKeyboardButton(Context context, int parame) {
		super(context, null, parame);
		super.setTextColor(Color.BLACK);
		this.setTextSize(Utils.getFontSize(16));
		this.setGravity(Gravity.CENTER);
	}
}
