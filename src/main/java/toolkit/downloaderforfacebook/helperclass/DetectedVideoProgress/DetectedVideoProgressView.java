/*
 * A determinate horizontal bar whose values are read as percentages.
 */
package toolkit.downloaderforfacebook.helperclass.DetectedVideoProgress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

// A detected video's download progress, 0 to 100.
public class DetectedVideoProgressView extends ProgressBar {

    public DetectedVideoProgressView(Context context, AttributeSet attrs) {
        // The horizontal style attribute draws a bar instead of the default spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }
}
