package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

/**
 * Stand-in for the tour-guide library's overlay, with the members the app calls.
 */
public class Overlay {
    int color = 0x99000000;
    Animation enter, exit;
    View.OnClickListener listener;

    public Overlay setEnterAnimation(Animation enter) {
        this.enter = enter;
        return this;
    }

    public Overlay setExitAnimation(Animation exit) {
        this.exit = exit;
        // It is never played here; the real guide runs it when the overlay is removed.
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public Overlay setBackgroundColor(int color) {
        this.color = color;
        return this;
    }
}
