/*
 * A determinate horizontal ProgressBar; its max stays at ProgressBar's default of 100 unless a
 * caller changes it.
 */
package toolkit.downloaderforfacebook.helperclass.StoryProgress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

// The story's horizontal progress bar.
public class StoryProgressView extends ProgressBar {

    public StoryProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }
}
