/*
 * TextView that always reports itself as focused, and forwards focus and window-focus changes only
 * when focus is gained. Behaviour that depends on isFocused, such as marquee scrolling, therefore
 * acts as if the view kept focus.
 */
package com.mivorio.dev137436.app246770;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final android.graphics.Rect previouslyFocusedRect) {
        // A focus loss is not passed to super, so TextView's focused-state handling never sees it.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // A loss of window focus is likewise dropped, so the view does not react to the window
        // losing focus.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
