package tourguide.tourguide;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the tour-guide library's guide, with the members the app calls: playOn(target)
 * shows the tooltip text over the target on a dimmed overlay, and cleanUp() removes it. A touch
 * on the overlay goes to the overlay's click listener, or dismisses.
 */
public class TourGuide {
    public enum Technique {CLICK}

    protected final Activity activity;
    protected ToolTip toolTip;
    protected Overlay overlay;
    protected View target;
    private FrameLayout shown;

    public TourGuide(Activity activity) {
        this.activity = activity;
    }

    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        this.target = target;
        show();
        return this;
    }

    /** Removes the overlay. */
    public void cleanUp() {
        if (shown != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
            shown = null;
        }
    }

    void show() {
        cleanUp();
        ToolTip tip = toolTip != null ? toolTip : new ToolTip();
        final Overlay cover = overlay != null ? overlay : new Overlay();
        shown = new FrameLayout(activity);
        shown.setBackgroundColor(cover.color);
        TextView text = new TextView(activity);
        text.setText(tip.title == null ? tip.description : tip.description == null ? tip.title : tip.title + "\n" + tip.description);
        text.setBackgroundColor(tip.backgroundColor);
        text.setTextColor(tip.textColor);
        text.setPadding(24, 16, 24, 16);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        if (target != null) {
            int[] at = new int[2];
            target.getLocationInWindow(at);
            lp.leftMargin = at[0];
            lp.topMargin = at[1] + target.getHeight();
        }
        shown.addView(text, lp);
        // The dimmed layer covers the whole window with no cut-out around the target, unlike the
        // real overlay, so the target cannot be touched while a step shows.
        shown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cover.listener != null) cover.listener.onClick(v);
                else cleanUp();
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (tip.animation != null) text.startAnimation(tip.animation);
        else if (cover.enter != null) shown.startAnimation(cover.enter);
        Log.i("TourGuide", "show \"" + text.getText() + "\" over " + target);
    }
}
