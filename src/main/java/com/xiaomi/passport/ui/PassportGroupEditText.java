package com.xiaomi.passport.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input box that is one row of a group of boxes: its outline is rounded at the group's ends.
 */
public class PassportGroupEditText extends EditText {

    public enum Style {
        FirstItem, LastItem, SingleItem
    }

    public PassportGroupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(Style style) {
        float radius = 8 * getResources().getDisplayMetrics().density;
        float top = style == Style.LastItem ? 0 : radius;
        float bottom = style == Style.FirstItem ? 0 : radius;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(2, Color.LTGRAY);
        background.setCornerRadii(new float[] {top, top, top, top, bottom, bottom, bottom, bottom});
        setBackground(background);
    }
}
