/*
 * Static helper that cancels a view's animations and resets alpha, scale, translation and rotation
 * to their defaults.
 */
package helper;

import android.view.View;

public final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Puts a view back in its resting state and ends its running animation.
     */
    public static void setAnimationDone(View view) {
        // Cancelled first so a running property animation cannot write its values over the resets
        // below.
        view.animate().cancel();
        view.clearAnimation();
        view.setAlpha(1.0f);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        view.setRotation(0.0f);
        view.setRotationX(0.0f);
        view.setRotationY(0.0f);
    }
}
