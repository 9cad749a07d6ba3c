package tourguide.tourguide;

import android.view.animation.Animation;

/**
 * Stand-in for the tour-guide library's tooltip, with the members the app calls.
 */
public class ToolTip {
    String title, description;
    int backgroundColor = 0xFF37474F, textColor = 0xFFFFFFFF, gravity;
    Animation animation;

    public ToolTip setShadow(boolean shadow) {
        return this;
    }

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setEnterAnimation(Animation animation) {
        this.animation = animation;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        // This is unused here: the text always sits just below the target, whatever the gravity.
        return this;
    }
}
