/*
 * Collects tutorial steps, one per target view, then plays them as a chained sequence. Each
 * addTarget call builds a tooltip and overlay for its target. It swaps the target's click listener
 * for one that advances the running sequence and then restores the caller's listener. show() packs
 * the collected steps into a Sequence that advances on overlay clicks and keeps the running guide
 * in currentShowcase. Targets must therefore be added before show() is called, and the fade
 * animations created on the first add are shared by every step.
 */
package com.valrolin.overlay;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import tourguide.tourguide.ChainTourGuide;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a sequence of tutorial overlays over target views.
 */
public class TutorialBuilder {
    private Activity activity;
    private List<ChainTourGuide> targets;
    /**
     * Set only by show(), so clicks before show() do not advance anything but still run the rest
     * of the step's handler.
     */
    private ChainTourGuide currentShowcase;
    /**
     * A null colour means the setter was never called, and the library default is kept.
     */
    private Integer overlayColor;
    private Integer textColor;
    private Integer titleColor;
    private Animation inAnimation, outAnimation, contentAnimation;

    public TutorialBuilder(Activity activity) {
        this.activity = activity;
        this.targets = new ArrayList<ChainTourGuide>();
    }

    /**
     * Show the tutorial overlay.
     */
    public ChainTourGuide show() {
        // The default overlay also advances on click, matching the OVERLAY_LISTENER continue
        // method; no pointer is drawn.
        Sequence config = new Sequence.SequenceBuilder()
                .add(targets.toArray(new ChainTourGuide[targets.size()]))
                .setDefaultOverlay(new Overlay().setEnterAnimation(inAnimation).setExitAnimation(outAnimation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (currentShowcase != null) {
                            currentShowcase.next();
                        }
                    }
                }))
                .setDefaultPointer(null).setContinueMethod(Sequence.ContinueMethod.OVERLAY_LISTENER).build();
        currentShowcase = ChainTourGuide.create(activity).playInSequence(config);
        return currentShowcase;
    }

    /**
     * Add a target view to the tutorial sequence.
     */
    public TutorialBuilder addTarget(View target, View.OnClickListener listener, String title, String message, boolean disableTarget, View.OnClickListener onClosed) {
        // A radius of -1 skips the setGravity call below.
        return addTargetWithRadius(target, listener, title, message, disableTarget, onClosed, -1);
    }

    public TutorialBuilder addTargetWithRadius(View target, View.OnClickListener listener, String title, String message, boolean disableTarget, View.OnClickListener onClosed, int radius) {
        // The animations are created once and reused across all steps and the default overlay in
        // show().
        if (inAnimation == null) {
            inAnimation = createFadeIn();
        }

        if (outAnimation == null) {
            outAnimation = createFadeOut();
        }

        ToolTip targetOptions = new ToolTip().setShadow(true);
        if (title != null) {
            targetOptions.setTitle(title);
        }
        if (message != null) {
            targetOptions.setDescription(message);
        }
        if (contentAnimation != null) {
            targetOptions.setEnterAnimation(contentAnimation);
        }
        if (textColor != null) {
            // The value from setTextColor is applied as the tooltip's background colour.
            targetOptions.setBackgroundColor(textColor.intValue());
        }
        if (titleColor != null) {
            targetOptions.setTextColor(titleColor.intValue());
        }
        if (radius >= 0) {
            // The radius value is passed to setGravity as given.
            targetOptions.setGravity(radius);
        }

        Overlay targetStyle = new Overlay();
        // Only the first step fades in, so later steps appear without another fade-in.
        if (targets.size() == 0) {
            targetStyle.setEnterAnimation(inAnimation);
        }
        targetStyle.setExitAnimation(outAnimation);
        if (overlayColor != null) {
            targetStyle.setBackgroundColor(overlayColor.intValue());
        }

        // Clicking either the target or its overlay advances the sequence, restores the caller's
        // listener (or clears it), optionally hides the target, and then runs onClosed.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentShowcase != null) {
                    currentShowcase.next();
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
        // Until this step is clicked, the target's own behaviour is replaced by this handler.
        target.setOnClickListener(onClickListener);
        targetStyle.setOnClickListener(onClickListener);

        // playLater defers display so the step runs only as part of the sequence built in show().
        ChainTourGuide showcaseView = ChainTourGuide.create(activity).setToolTip(targetOptions).setOverlay(targetStyle).playLater(target);

        targets.add(showcaseView);
        return this;
    }

    // Animations
    private Animation createFadeOut() {
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(200);
        fadeOut.setFillAfter(true);
        return fadeOut;
    }

    private Animation createFadeIn() {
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
