package c.a;

import android.view.View;
import android.view.animation.Animation;

/**
 * Stand-in for the tour-guide library's overlay, under the names the app calls: a(enter
 * animation), b(exit animation), a(click listener), a(colour).
 */
public class c_2 {
    int color = 0x99000000;
    Animation enter, exit;
    View.OnClickListener listener;

    public c_2 a(Animation enter) {
        this.enter = enter;
        return this;
    }

    public c_2 b(Animation exit) {
        this.exit = exit;
        return this;
    }

    public c_2 a(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public c_2 a(int color) {
        this.color = color;
        return this;
    }
}
