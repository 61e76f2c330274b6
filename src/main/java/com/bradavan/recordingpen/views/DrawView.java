/*
 * Draws WAVE_COUNT sine curves across the view around its vertical middle; the public amplitude
 * and phase fields are read on every onDraw. One Path and one Paint serve every curve, the path
 * reset and the alpha changed for each.
 */
package com.bradavan.recordingpen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音波形：几条正弦曲线，高度为 amplitude（0 为直线，1 为满高），
 * 每次刷新前调用方把 phase 加上 phaseShift 让波形移动，然后 invalidate()。
 */
public class DrawView extends View {

    private static final int WAVE_COUNT = 4;
    private static final float FREQUENCY = 1.5f;
    private static final float STEP = 4f;

    public float amplitude = 0f;
    public float phase = 0f;
    public float phaseShift = -0.15f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3f);
        mPaint.setColor(0xFF269BF3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        float mid = height / 2;
        // Keeps peaks a stroke width inside the view: for height 100 and amplitude 1, mid is 50,
        // maxHeight 47 and the first curve spans y 3 to 97.
        float maxHeight = height / 2 - mPaint.getStrokeWidth();
        for (int i = 0; i < WAVE_COUNT; i++) {
            // The first wave is the tallest and fully opaque; the others are lower and fainter.
            float ratio = 1f - (float) i / WAVE_COUNT;
            // ratio runs 1, 0.75, 0.5, 0.25, giving factors 1, 0.625, 0.25 and -0.125, so the
            // fourth curve is mirrored about the middle.
            float waveAmplitude = (1.5f * ratio - 0.5f) * amplitude;
            mPath.reset();
            for (float x = 0; x <= width; x += STEP) {
                // Flattens the wave towards both edges.
                float edge = (x - width / 2) / (width / 2);
                // edge goes from -1 at the left to 1 at the right, so scale is 0 at both ends and
                // 1 at the centre.
                float scale = 1 - edge * edge;
                // FREQUENCY 1.5 puts one and a half periods across the width; sampling every STEP
                // pixels can end short of width.
                float y = (float) (mid + scale * maxHeight * waveAmplitude
                        * Math.sin(2 * Math.PI * (x / width) * FREQUENCY + phase));
                if (x == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            // The four curves get alphas 255, 95, 63 and 31.
            mPaint.setAlpha(i == 0 ? 255 : (int) (255 * ratio / 2));
            canvas.drawPath(mPath, mPaint);
        }
    }
}
