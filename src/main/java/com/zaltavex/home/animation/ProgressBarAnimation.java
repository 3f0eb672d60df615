/*
 * Animates a ProgressBar between two values by setting its progress on each frame.
 */
package com.zaltavex.home.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar's progress from one value to another over the animation's duration.
 */
public class ProgressBarAnimation extends Animation {

    private final ProgressBar progressBar;
    private final int from;
    private final int to;

    public ProgressBarAnimation(ProgressBar progressBar, int from, int to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // For example, from 20 to 80 at interpolated time 0.5 gives 20 + 60 × 0.5 = 50. The cast
        // truncates fractions.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
