package tourguide.tourguide;

import android.app.Activity;

/**
 * Stand-in for the tour-guide library's chained guide, with the members the app calls: create()
 * makes one, setToolTip, setOverlay and playLater(target) describe one step, playInSequence plays
 * a sequence of steps, and next() goes on to the next step, removing the last one at the end.
 */
public class ChainTourGuide extends TourGuide {
    private Sequence sequence;
    private int step = -1;

    public ChainTourGuide(Activity activity) {
        super(activity);
    }

    public static ChainTourGuide create(Activity activity) {
        return new ChainTourGuide(activity);
    }

    public ChainTourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public ChainTourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /** Sets the step's target without showing it yet. */
    public ChainTourGuide playLater(android.view.View target) {
        this.target = target;
        return this;
    }

    public ChainTourGuide playInSequence(Sequence sequence) {
        this.sequence = sequence;
        next();
        return this;
    }

    public void next() {
        if (sequence == null) {
            cleanUp();
            return;
        }
        if (step >= 0) sequence.steps[step].cleanUp();
        step++;
        if (step >= sequence.steps.length) {
            step = -1;
            return;
        }
        ChainTourGuide next = sequence.steps[step];
        if (next.overlay == null) next.overlay = sequence.overlay;
        next.show();
    }
}
