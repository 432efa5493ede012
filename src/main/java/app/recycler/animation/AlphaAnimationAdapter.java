/*
 * Fades each newly bound row in by animating its alpha property from fromAlpha, 0 by default, up
 * to fully opaque; the base AnimationAdapter decides when createAnimators runs and sets duration
 * and interpolator.
 */
package app.recycler.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AlphaAnimationAdapter extends AnimationAdapter {
    private final float fromAlpha;

    public AlphaAnimationAdapter(RecyclerView.Adapter adapter) {
        this(adapter, 0.0f);
    }

    public AlphaAnimationAdapter(RecyclerView.Adapter adapter, float fromAlpha) {
        super(adapter);
        this.fromAlpha = fromAlpha;
    }

    @Override
    protected Animator[] createAnimators(View view) {
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", this.fromAlpha, 1.0f)};
    }
}
