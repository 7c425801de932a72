package toolkit.downloaderforfacebook.helperclass.GallaryView.transition;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.tracker.ViewTracker;

/**
 * Joins a grid and a pager whose positions show the same items:
 * Transitions.from(grid, gridTracker).into(pager, pagerTracker).
 */
public class Transitions {
    /**
     * The grid's cells are found through its tracker.
     */
    public static Builder from(RecyclerView grid, ViewTracker gridTracker) {
        return new Builder(gridTracker);
    }

    public static class Builder {
        private final ViewTracker gridTracker;

        Builder(ViewTracker gridTracker) {
            this.gridTracker = gridTracker;
        }

        public TransitionAnimator<Integer> into(ViewPager pager, ViewTracker pagerTracker) {
            return new TransitionAnimator<Integer>(pager, gridTracker, pagerTracker) {
                @Override
                protected int positionOf(Integer id) {
                    return id;
                }
            };
        }
    }
}
