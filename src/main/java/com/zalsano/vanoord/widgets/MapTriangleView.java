package com.zalsano.vanoord.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pointer under a map info window: the same filled triangle as TriangleView, coloured by the
 * caller through setPaintColor.
 */
public class MapTriangleView extends TriangleView {

    public MapTriangleView(Context context) {
        super(context);
    }

    public MapTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
