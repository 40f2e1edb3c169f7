/*
 * A plain horizontal progress bar drawn in code: a faint full-width track and an accent bar whose
 * length follows setProgress (0..1). restart() empties it again.
 */
package com.zalveren.salah;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class SplashProgress extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public SplashProgress(Context context) {
        super(context);
        track.setColor(0x33FFFFFF);
        bar.setColor(0xFF22C55E);
    }

    public void setProgress(float p) {
        progress = Math.max(0f, Math.min(1f, p));
        invalidate();
    }

    public void restart() {
        setProgress(0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = 4f * getResources().getDisplayMetrics().density;
        float top = (getHeight() - h) / 2f;
        float r = h / 2f;
        canvas.drawRoundRect(0, top, getWidth(), top + h, r, r, track);
        canvas.drawRoundRect(0, top, getWidth() * progress, top + h, r, r, bar);
    }
}
