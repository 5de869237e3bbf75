package com.pelrodex.achaeanslib.common.strings;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

/**
 * A superscript whose top is aligned with the top of the text before it
 */
public class TopAlignSuperscriptSpan extends SuperscriptSpan {

    private float shiftPercentage;

    /**
     * @param shiftPercentage how much of the text ascent the span is raised by (0 to 1)
     */
    public TopAlignSuperscriptSpan(float shiftPercentage) {
        if (shiftPercentage > 0.0f && shiftPercentage < 1.0f)
            this.shiftPercentage = shiftPercentage;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        updateMeasureState(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        float ascent = textPaint.ascent();
        textPaint.baselineShift += (int) (ascent * shiftPercentage);
    }
}
