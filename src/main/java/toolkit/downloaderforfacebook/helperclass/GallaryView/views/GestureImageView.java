package toolkit.downloaderforfacebook.helperclass.GallaryView.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import toolkit.downloaderforfacebook.helperclass.GallaryView.animation.PositionAnimator;

/**
 * An ImageView that fits its image in the middle and zooms it by pinch (up to the max zoom) and
 * by double tap (to the double-tap zoom and back), and pans it while zoomed. While zoomed it keeps
 * the touch from the pager it sits in.
 */
public class GestureImageView extends ImageView {
    /**
     * Zoom and pan on top of the fitted image; identity when not zoomed.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final GestureController controller = new GestureController();
    private final PositionAnimator positionAnimator = new PositionAnimator();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getZoom() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoom() > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(getZoom() > 1f ? 1f : controller.settings.doubleTapZoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    public GestureController getController() {
        return controller;
    }

    public PositionAnimator getPositionAnimator() {
        return positionAnimator;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // zoomMatrix is still null while ImageView's constructor sets an android:src image.
        if (zoomMatrix != null) {
            zoomMatrix.reset();
            applyMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!controller.settings.gesturesEnabled) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Unzoomed, a pager given to enableScrollInViewPager may take a swipe to turn the page.
        getParent().requestDisallowInterceptTouchEvent(controller.viewPager == null || getZoom() > 1f || event.getPointerCount() > 1);
        return true;
    }

    private float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms about the focus point, kept between 1 and the max zoom.
     */
    private void zoomTo(float zoom, float focusX, float focusY) {
        zoom = Math.max(1f, Math.min(zoom, controller.settings.maxZoom));
        if (zoom == 1f) {
            zoomMatrix.reset();
        } else {
            float factor = zoom / getZoom();
            zoomMatrix.postScale(factor, factor, focusX, focusY);
        }
        applyMatrix();
    }

    /**
     * Fits the image in the middle, adds the zoom and keeps the image covering the view on each
     * side where it is larger than the view, centred where it is smaller.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoomMatrix);
        matrix.mapRect(image);
        float dx = image.width() <= getWidth() ? (getWidth() - image.width()) / 2f - image.left : Math.min(0f, -image.left) + Math.max(0f, getWidth() - image.right);
        float dy = image.height() <= getHeight() ? (getHeight() - image.height()) / 2f - image.top : Math.min(0f, -image.top) + Math.max(0f, getHeight() - image.bottom);
        zoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    public class GestureController {
        private final Settings settings = new Settings();
        private ViewPager viewPager;

        public Settings getSettings() {
            return settings;
        }

        /**
         * Lets the pager turn the page on a swipe while the photo is not zoomed.
         */
        public void enableScrollInViewPager(ViewPager viewPager) {
            this.viewPager = viewPager;
        }
    }

    public static class Settings {
        private float maxZoom = 2f;
        private float doubleTapZoom = 2f;
        private boolean gesturesEnabled = true;

        public Settings setMaxZoom(float maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }

        public Settings setDoubleTapZoom(float doubleTapZoom) {
            this.doubleTapZoom = doubleTapZoom;
            return this;
        }

        public void enableGestures() {
            gesturesEnabled = true;
        }

        public void disableGestures() {
            gesturesEnabled = false;
        }
    }
}
