/*
 * An AppCompat image button that carries a JSONObject, so code that receives the button as a view
 * can read data attached to it.
 */
package com.alvivo.android.dynamicsm.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import org.json.JSONObject;

public class AttributedImageButton extends AppCompatImageButton {
    /**
     * Not set by any constructor, so it is null until a caller assigns it.
     */
    public JSONObject json;

    public AttributedImageButton(Context context) {
        super(context);
    }

    public AttributedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttributedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
