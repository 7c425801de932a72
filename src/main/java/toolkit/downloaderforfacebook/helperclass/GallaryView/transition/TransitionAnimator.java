package toolkit.downloaderforfacebook.helperclass.GallaryView.transition;

import android.support.v4.view.ViewPager;
import android.view.View;

import toolkit.downloaderforfacebook.helperclass.GallaryView.animation.PositionAnimator;
import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.tracker.ViewTracker;
import toolkit.downloaderforfacebook.helperclass.GallaryView.views.GestureImageView;

/**
 * Opens the pager on an item and closes it again, moving the pager between the item's grid cell
 * (position 0) and full screen (position 1). It starts closed.
 */
public abstract class TransitionAnimator<ID> {
    private final ViewPager pager;
    private final ViewTracker fromTracker;
    private final ViewTracker toTracker;
    private final PositionAnimator positionAnimator = new PositionAnimator();

    protected TransitionAnimator(ViewPager pager, ViewTracker fromTracker, ViewTracker toTracker) {
        this.pager = pager;
        this.fromTracker = fromTracker;
        this.toTracker = toTracker;
        positionAnimator.addPositionUpdateListener(new PositionAnimator.PositionUpdateListener() {
            @Override
            public void onPositionUpdate(float position, boolean isLeaving) {
                applyPosition(position, isLeaving);
            }
        });
    }

    /**
     * The pager page that shows the given id.
     */
    protected abstract int positionOf(ID id);

    public void enter(ID id, boolean withAnimation) {
        pager.setCurrentItem(positionOf(id), false);
        positionAnimator.animateTo(1f, withAnimation);
    }

    /**
     * Moves back to the grid cell of the page shown.
     */
    public void exit(boolean withAnimation) {
        positionAnimator.animateTo(0f, withAnimation);
    }

    public boolean isClosed() {
        return positionAnimator.getPosition() == 0f && !positionAnimator.isAnimating();
    }

    public void addPositionUpdateListener(PositionAnimator.PositionUpdateListener listener) {
        positionAnimator.addPositionUpdateListener(listener);
    }

    /**
     * Scales the pager down onto the centre of the cell as the position goes to 0; without a cell
     * on screen the pager stays in place and only the listeners' fading shows.
     */
    private void applyPosition(float position, boolean isLeaving) {
        int page = pager.getCurrentItem();
        View cell = fromTracker.getViewAt(page);
        float scale = 1f;
        float dx = 0f;
        float dy = 0f;
        if (cell != null && cell.getWidth() > 0 && pager.getWidth() > 0) {
            int[] cellOnScreen = new int[2];
            int[] parentOnScreen = new int[2];
            cell.getLocationOnScreen(cellOnScreen);
            ((View) pager.getParent()).getLocationOnScreen(parentOnScreen);
            float cellScale = (float) cell.getWidth() / pager.getWidth();
            scale = cellScale + (1f - cellScale) * position;
            dx = (cellOnScreen[0] + cell.getWidth() / 2f - parentOnScreen[0] - pager.getLeft() - pager.getWidth() / 2f) * (1f - position);
            dy = (cellOnScreen[1] + cell.getHeight() / 2f - parentOnScreen[1] - pager.getTop() - pager.getHeight() / 2f) * (1f - position);
        }
        pager.setScaleX(scale);
        pager.setScaleY(scale);
        pager.setTranslationX(dx);
        pager.setTranslationY(dy);
        View photo = toTracker.getViewAt(page);
        if (photo instanceof GestureImageView) {
            ((GestureImageView) photo).getPositionAnimator().setPosition(position, isLeaving);
        }
    }
}
