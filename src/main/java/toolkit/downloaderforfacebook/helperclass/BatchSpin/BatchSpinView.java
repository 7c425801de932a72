/*
 * An indeterminate ProgressBar shown while a page loads, spinning without any progress value.
 */
package toolkit.downloaderforfacebook.helperclass.BatchSpin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

// The page-loading spinner.
public class BatchSpinView extends ProgressBar {

    public BatchSpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
