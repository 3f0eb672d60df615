package com.zaltavex.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that draws a suffix (e.g. a unit) right after its text. The suffix is only drawn, so
 * getText() returns the typed text alone.
 */
public class SuffixEditText extends AppCompatEditText {

    private String suffix;

    public SuffixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (suffix != null) {
            // While the field is empty the suffix follows the hint instead.
            CharSequence shown = getText() == null || getText().length() == 0 ? getHint() : getText();
            TextPaint paint = getPaint();
            float x = getCompoundPaddingLeft() + (shown == null ? 0 : paint.measureText(shown, 0, shown.length()));
            paint.setColor(getCurrentTextColor());
            canvas.drawText(" " + suffix, x, getBaseline(), paint);
        }
    }
}
