package c.a;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the tour-guide library's guide, under the names the app calls: b(technique),
 * b(tooltip), b(overlay), a(target) shows the tooltip text over the target on a dimmed overlay,
 * and b() removes it. A touch on the overlay goes to the overlay's click listener, or dismisses.
 */
public class h {
    public enum b_2 {CLICK}

    protected final Activity activity;
    protected g toolTip;
    protected c_2 overlay;
    protected View target;
    private FrameLayout shown;

    public h(Activity activity) {
        this.activity = activity;
    }

    public h b(b_2 technique) {
        return this;
    }

    public h b(g toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public h b(c_2 overlay) {
        this.overlay = overlay;
        return this;
    }

    public h a(View target) {
        this.target = target;
        show();
        return this;
    }

    /** Removes the overlay. */
    public void b() {
        if (shown != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
            shown = null;
        }
    }

    void show() {
        b();
        g tip = toolTip != null ? toolTip : new g();
        final c_2 cover = overlay != null ? overlay : new c_2();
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
        shown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cover.listener != null) cover.listener.onClick(v);
                else b();
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (tip.animation != null) text.startAnimation(tip.animation);
        else if (cover.enter != null) shown.startAnimation(cover.enter);
        Log.i("TourGuide", "show \"" + text.getText() + "\" over " + target);
    }
}
