package com.renratec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the outside value slider: a bar from black on the left to the full-brightness
 * colour on the right. A touch or drag sets the brightness.
 */
public class ValueSlider extends View {
    private final Paint barPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final float[] hsv = {0f, 0f, 1f};
    private ColorWheel.OnColorSelectedListener listener;

    public ValueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStrokeWidth(3f);
    }

    public void setListener(ColorWheel.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    // From the wheel only the hue and saturation are taken and the listener is told; otherwise
    // the whole colour is taken and nobody is told.
    public void setColor(int color, boolean fromWheel) {
        float[] picked = new float[3];
        Color.colorToHSV(color, picked);
        hsv[0] = picked[0];
        hsv[1] = picked[1];
        if (fromWheel) {
            notifyListener();
        } else {
            hsv[2] = picked[2];
            invalidate();
        }
    }

    private void notifyListener() {
        invalidate();
        if (listener != null) listener.colorSelected(Color.HSVToColor(hsv));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int full = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, full, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        float x = hsv[2] * getWidth();
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawLine(x, 0, x, getHeight(), markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hsv[2] = Math.max(0f, Math.min(1f, event.getX() / Math.max(getWidth(), 1)));
        notifyListener();
        return true;
    }
}
