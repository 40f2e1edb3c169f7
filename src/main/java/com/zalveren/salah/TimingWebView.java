/*
 * The bridge layout's WebView. It reports each change of the vertical scroll position to one
 * listener (MainActivity hands it to AdsBanner, whose native cards follow the page), and gives
 * OpenTiming its content signal the first time it draws a page that has content.
 */
package com.zalveren.salah;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.getcapacitor.CapacitorWebView;

import java.util.function.IntConsumer;

public class TimingWebView extends CapacitorWebView {

    private IntConsumer onScroll;
    private boolean contentDrawn;

    public TimingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Receives the new vertical scroll position (px) after each vertical scroll. */
    public void setOnScroll(IntConsumer listener) {
        onScroll = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        IntConsumer s = onScroll;
        if (s != null && t != oldt) s.accept(t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!contentDrawn && getContentHeight() > 0) {
            contentDrawn = true;
            OpenTiming.signal(getContext(), "أول رسم فيه محتوى");
        }
    }
}
