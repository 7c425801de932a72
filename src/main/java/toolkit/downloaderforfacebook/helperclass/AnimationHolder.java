/*
 * Loads four view animations from XML resources and exposes them as public fields for callers to
 * start on views. Only zoom-in gets a replaced timing curve, an elastic interpolator whose decay
 * sets how fast it settles and whose frequency sets how often it swings.
 */
package toolkit.downloaderforfacebook.helperclass;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import toolkit.downloaderforfacebook.R;

public class AnimationHolder {
    public Animation fadeIn ;
    public Animation fadeOut ;
    public Animation zoomIn ;
    public Animation zoomOut ;

    public AnimationHolder(Context context)
    {
        zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        zoomOut = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // With decay 0.1 and frequency 10 the curve is 0 at input 0 and about 1.049 at input 0.3,
        // so the zoom briefly passes its end scale.
        ElasticInterpolator elasticInterpolator = new ElasticInterpolator(0.1, 10.0);
        zoomIn.setInterpolator(elasticInterpolator);
    }

    // Damped cosine curve that overshoots and settles at 1.
    private class ElasticInterpolator implements Interpolator {
        double decay = 1.0;
        double frequency = 10.0;


        ElasticInterpolator(double decay, double frequency) {
            this.decay = decay;
            this.frequency = frequency;
        }

        @Override
        public float getInterpolation(float input) {
            return (float) ((-1.0) * Math.pow(Math.E, -input/ decay) *
                    (Math.cos(frequency*input)) + 1.0);
        }
    }
}
