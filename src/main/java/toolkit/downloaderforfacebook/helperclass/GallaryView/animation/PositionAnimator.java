package toolkit.downloaderforfacebook.helperclass.GallaryView.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;

/**
 * Holds a photo's place between its grid cell (position 0) and full screen (position 1) and
 * reports every change to its listeners.
 */
public class PositionAnimator {
    private final ArrayList<PositionUpdateListener> listeners = new ArrayList<>();
    private ValueAnimator animator;
    private float position;

    public interface PositionUpdateListener {
        /**
         * isLeaving is true while moving back towards the grid cell.
         */
        void onPositionUpdate(float position, boolean isLeaving);
    }

    public void addPositionUpdateListener(PositionUpdateListener listener) {
        listeners.add(listener);
    }

    public float getPosition() {
        return position;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public void setPosition(float position, boolean isLeaving) {
        this.position = position;
        for (PositionUpdateListener listener : listeners) {
            listener.onPositionUpdate(position, isLeaving);
        }
    }

    /**
     * Moves to 1 (entering) or 0 (leaving), over 300 ms from where it is now or at once.
     */
    public void animateTo(final float target, boolean withAnimation) {
        if (animator != null) {
            // Dropping the end listener first keeps a stopped run from jumping to its end.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        final boolean leaving = target == 0f;
        if (!withAnimation) {
            setPosition(target, leaving);
            return;
        }
        animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPosition((Float) animation.getAnimatedValue(), leaving);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setPosition(target, leaving);
            }
        });
        animator.start();
    }
}
