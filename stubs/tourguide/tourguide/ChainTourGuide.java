package c.a;

import android.app.Activity;

/**
 * Stand-in for the tour-guide library's chained guide, under the names the app calls: a(activity)
 * makes one, a(tooltip), a(overlay) and b(target) describe one step, a(sequence) plays a sequence
 * of steps, and a() goes on to the next step, removing the last one at the end.
 */
public class a_2 extends h {
    private f sequence;
    private int step = -1;

    public a_2(Activity activity) {
        super(activity);
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    public a_2 a(g toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public a_2 a(c_2 overlay) {
        this.overlay = overlay;
        return this;
    }

    /** Sets the step's target without showing it yet. */
    public a_2 b(android.view.View target) {
        this.target = target;
        return this;
    }

    public a_2 a(f sequence) {
        this.sequence = sequence;
        a();
        return this;
    }

    public void a() {
        if (sequence == null) {
            b();
            return;
        }
        if (step >= 0) sequence.steps[step].b();
        step++;
        if (step >= sequence.steps.length) {
            step = -1;
            return;
        }
        a_2 next = sequence.steps[step];
        if (next.overlay == null) next.overlay = sequence.overlay;
        next.show();
    }
}
