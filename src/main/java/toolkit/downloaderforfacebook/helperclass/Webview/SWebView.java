/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can react to
 * vertical drags on the page. Every nested-scrolling method delegates to one
 * NestedScrollingChildHelper. onTouchEvent starts a vertical nested scroll on down and offers each
 * move to the parent before and after the WebView handles it. It stops the nested scroll on up or
 * cancel. nestedOffsetY shifts each event so the coordinates the WebView sees stay steady while
 * the parent moves the view.
 */
package toolkit.downloaderforfacebook.helperclass.Webview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class SWebView extends WebView {

    /**
     * Y of the previous touch, in the view's frame as shifted by movement the parent caused.
     */
    private int lastMotionY;
    /**
     * Reused output arrays filled by the helper: consumed[1] with the vertical scroll the parent
     * took, offsetInWindow[1] with how far the view moved in its window.
     */
    private final int[] offsetInWindow = new int[2];
    /**
     * Sum of the view's window shifts in the current gesture; reset on each down and added to
     * every event's Y.
     */
    private int nestedOffsetY;
    private final int[] consumed = new int[2];

    private NestedScrollingChildHelper childHelper;

    /**
     * Each constructor creates the helper before enabling nested scrolling, because
     * setNestedScrollingEnabled delegates to it.
     */
    public SWebView(Context context) {
        super(context);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public SWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public SWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean value = false;
        // Works on a copy so the offsets added below leave the caller's event unchanged.
        MotionEvent ev = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        ev.offsetLocation(0.0f, (float) this.nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                value = super.onTouchEvent(ev);
                this.lastMotionY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                value = super.onTouchEvent(ev);
                stopNestedScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. The parent may take part first: with deltaY
                // 20 and 15 consumed by the parent, 5 remains, which after the WebView's own
                // handling is passed to the parent as unconsumed scroll.
                int deltaY = this.lastMotionY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, this.consumed, this.offsetInWindow)) {
                    deltaY -= this.consumed[1];
                    this.lastMotionY = eventY - this.offsetInWindow[1];
                    ev.offsetLocation(0.0f, (float) (-this.offsetInWindow[1]));
                    this.nestedOffsetY += this.offsetInWindow[1];
                }
                value = super.onTouchEvent(ev);
                if (dispatchNestedScroll(0, this.offsetInWindow[1], 0, deltaY, this.offsetInWindow)) {
                    ev.offsetLocation(0.0f, (float) this.offsetInWindow[1]);
                    this.nestedOffsetY = this.offsetInWindow[1] + this.nestedOffsetY;
                    this.lastMotionY -= this.offsetInWindow[1];
                    break;
                }
                break;
        }
        return value;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }
}
