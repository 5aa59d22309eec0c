/*
 * Text view whose text shrinks uniformly to fit its bounds, using AppCompat's default minimum,
 * maximum and step sizes.
 */
package com.jallera.thermatikneo.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A TextView whose text shrinks to fit its box.
 */
public class ResizeTextView extends AppCompatTextView {

    public ResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called after super, so it overrides any autosize setting in the XML.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
