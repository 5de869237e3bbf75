package com.pelrodex.seawolf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The compass rose: the winds turn with the phone, and a marker shows where the real wind comes from
 */
public class WindRose extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] windNames;
    private float azimuthDegrees;
    private int realWindDegree = -1;

    public WindRose(Context context, AttributeSet attrs) {
        super(context, attrs);
        windNames = context.getResources().getStringArray(R.array.wind_names);
    }

    /**
     * @param azimuthRadians the direction the phone faces, from the north
     */
    public void update(float azimuthRadians) {
        azimuthDegrees = (float) Math.toDegrees(azimuthRadians);
        invalidate();
    }

    /**
     * Shows the real wind indicator at the direction the wind comes from, when the user wants it
     *
     * @param apiDegree the direction from OpenWeatherMap, -1 when not known
     */
    public void setDifferenceRealWind(int apiDegree) {
        boolean show = getContext().getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE)
                .getBoolean("realWind", true);
        realWindDegree = show ? apiDegree : -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        canvas.save();
        canvas.rotate(-azimuthDegrees, cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 9);
        for (int i = 0; i < windNames.length; i++) {
            canvas.drawText(windNames[i], cx, cy - radius * 0.75f, paint);
            canvas.rotate(360f / windNames.length, cx, cy);
        }
        if (realWindDegree != -1) {
            paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
            canvas.rotate(realWindDegree, cx, cy);
            canvas.drawCircle(cx, cy - radius, radius / 12, paint);
        }
        canvas.restore();
    }
}
