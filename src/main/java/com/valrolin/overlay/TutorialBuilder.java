package com.valrolin.overlay;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import c.a.a_2;
import c.a.c_2;
import c.a.d;
import c.a.f;
import c.a.g;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a sequence of tutorial overlays over target views.
 */
public class TutorialBuilder {
    /**
     * Tutorial overlays shown in sequence over target views. The fade animations and colors set
     * here are shared by every target added afterwards.
     */
    private Activity activity;
    private List<a_2> targets;
    private a_2 currentShowcase;
    private Integer overlayColor;
    private Integer textColor;
    private Integer titleColor;
    private Animation inAnimation, outAnimation, contentAnimation;

    public TutorialBuilder(Activity activity) {
        this.activity = activity;
        this.targets = new ArrayList<a_2>();
    }

    /**
     * Show the tutorial overlay.
     */
    public a_2 show() {
        // Targets go in the order they were added. The click handler reads currentShowcase when
        // the click happens, so it uses whatever the latest show() stored.
        f config = new f.b_2()
                .a(targets.toArray(new a_2[targets.size()]))
                .a(new c_2().a(inAnimation).b(outAnimation).a(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (currentShowcase != null) {
                            currentShowcase.a();
                        }
                    }
                }))
                .a((d) null).a(f.a_2.OVERLAY_LISTENER).a();
        currentShowcase = a_2.a(activity).a(config);
        return currentShowcase;
    }

    /**
     * Add a target view to the tutorial sequence.
     */
    public TutorialBuilder addTarget(View target, View.OnClickListener listener, String title, String message, boolean disableTarget, View.OnClickListener onClosed) {
        return addTargetWithRadius(target, listener, title, message, disableTarget, onClosed, -1);
    }

    /**
     * A negative radius leaves the radius option unset. addTarget passes -1 for that case.
     */
    public TutorialBuilder addTargetWithRadius(View target, View.OnClickListener listener, String title, String message, boolean disableTarget, View.OnClickListener onClosed, int radius) {
        // The fades are created once, on the first target, and reused by every later target and by
        // show().
        if (inAnimation == null) {
            inAnimation = createFadeIn();
        }

        if (outAnimation == null) {
            outAnimation = createFadeOut();
        }

        g targetOptions = (new g()).a(true);
        if (title != null) {
            targetOptions.a(title);
        }
        if (message != null) {
            targetOptions.b(message);
        }
        if (contentAnimation != null) {
            targetOptions.a(contentAnimation);
        }
        if (textColor != null) {
            targetOptions.a(textColor.intValue());
        }
        if (titleColor != null) {
            targetOptions.b(titleColor.intValue());
        }
        if (radius >= 0) {
            targetOptions.c(radius);
        }

        c_2 targetStyle = new c_2();
        // Only the first target gets the fade-in; every target gets the fade-out.
        if (targets.size() == 0) {
            targetStyle.a(inAnimation);
        }
        targetStyle.b(outAnimation);
        if (overlayColor != null) {
            targetStyle.a(overlayColor.intValue());
        }

        // While the tutorial runs, this replaces the target's own click listener. A click restores
        // the given listener (or none), hides the target when disableTarget is set, then calls
        // onClosed with the clicked view.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentShowcase != null) {
                    currentShowcase.a();
                }
                if (listener != null) {
                    target.setOnClickListener(listener);
                } else {
                    target.setOnClickListener(null);
                }
                if (disableTarget) {
                    target.setVisibility(View.GONE);
                }
                if (onClosed != null) {
                    onClosed.onClick(view);
                }
            }
        };
        target.setOnClickListener(onClickListener);
        targetStyle.a(onClickListener);

        a_2 showcaseView = ((a_2) null).a(activity).a(targetOptions).a(targetStyle).b(target);

        targets.add(showcaseView);
        return this;
    }

    // Animations
    private Animation createFadeOut() {
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        // 200 ms fade. setFillAfter keeps the final alpha after the animation ends instead of
        // snapping back.
        fadeOut.setDuration(200);
        fadeOut.setFillAfter(true);
        return fadeOut;
    }

    private Animation createFadeIn() {
        // Same 200 ms timing as the fade-out, so entry and exit match.
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(200);
        fadeIn.setFillAfter(true);
        return fadeIn;
    }

    public TutorialBuilder setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public TutorialBuilder setOverlayColor(int color) {
        this.overlayColor = color;
        return this;
    }

}
