/*
 * Classifies each touch gesture on a view as a tap or one swipe. If the finger lifts before moving
 * more than SWIPE_THRESHOLD on either axis from the down point, the gesture is a tap. Otherwise
 * the first axis to pass the threshold stays locked until release. That swipe gets onSwipeStart
 * once, onSwipeMove on each move from then on, and onSwipeEnd on ACTION_UP.
 */
package toolkit.downloaderforfacebook.helperclass.VideoPlayer;

abstract class SwipeListener implements android.view.View.OnTouchListener
{
    /**
     * Distance in pixels, as given by MotionEvent.getX and getY, that a move must exceed from the
     * down point to count as a swipe.
     */
    private final int SWIPE_THRESHOLD = 100;

    @SuppressWarnings("WeakerAccess")
    float startX;
    private float lastX;
    private float startY, lastY;

    // 0 = no swipe yet, 1 = horizontal swipe, 2 = vertical swipe
    private int swipeState = 0;

    public abstract void onTap();
    public abstract void onSwipeStart(Direction direction);
    public abstract void onSwipeMove(Direction direction, float delta);
    public abstract void onSwipeEnd();

    @Override
    public boolean onTouch(android.view.View view, android.view.MotionEvent e)
    {
        float deltaX, deltaY;

        switch (e.getActionMasked())
        {
            case android.view.MotionEvent.ACTION_DOWN:
                startX = e.getX();
                startY = e.getY();
                swipeState = 0;
                break;

            case android.view.MotionEvent.ACTION_UP:
                if (swipeState == 0) onTap();
                else
                {
                    onSwipeEnd();
                    swipeState = 0;
                }
                break;

            case android.view.MotionEvent.ACTION_MOVE:
                // Until a swipe starts, deltas are measured from the down point; after that, from
                // the previous move, so onSwipeMove gets steps rather than totals.
                if (swipeState == 0)
                {
                    deltaX = e.getX() - startX;
                    deltaY = e.getY() - startY;
                }
                else
                {
                    deltaX = e.getX() - lastX;
                    deltaY = e.getY() - lastY;
                    lastX = e.getX();
                    lastY = e.getY();
                }

                // Horizontal is tested first, so a move past the threshold on both axes starts a
                // horizontal swipe. Example: down at x=50, move to x=170 gives deltaX 120, so
                // RIGHT starts and onSwipeMove(RIGHT, 120) fires in the same event.
                if (swipeState == 0 && Math.abs(deltaX) > SWIPE_THRESHOLD)
                {
                    swipeState = 1;
                    lastX = e.getX();
                    lastY = e.getY();

                    if (deltaX > 0) onSwipeStart(Direction.RIGHT);
                    else onSwipeStart(Direction.LEFT);
                }
                else if (swipeState == 0 && Math.abs(deltaY) > SWIPE_THRESHOLD)
                {
                    swipeState = 2;
                    lastX = e.getX();
                    lastY = e.getY();

                    if (deltaY > 0) onSwipeStart(Direction.DOWN);
                    else onSwipeStart(Direction.UP);
                }

                // The direction follows each step's sign, so a horizontal swipe may report LEFT
                // then RIGHT; the distance passed is never negative.
                if (swipeState == 1)
                {
                    if (deltaX > 0) onSwipeMove(Direction.RIGHT, deltaX);
                    else onSwipeMove(Direction.LEFT, -deltaX);
                }
                else if (swipeState == 2)
                {
                    if (deltaY > 0) onSwipeMove(Direction.DOWN, deltaY);
                    else onSwipeMove(Direction.UP, -deltaY);
                }
                break;
        }

        return true;
    }

    enum Direction
    {
        LEFT, RIGHT,
        UP, DOWN
    }
}
