package c.a;

import android.view.animation.Animation;

/**
 * Stand-in for the tour-guide library's tooltip, under the names the app calls: a(title),
 * b(description), a(background colour), b(text colour), c(gravity), a(shadow), a(enter animation).
 */
public class g {
    String title, description;
    int backgroundColor = 0xFF37474F, textColor = 0xFFFFFFFF, gravity;
    Animation animation;

    public g a(boolean shadow) {
        return this;
    }

    public g a(String title) {
        this.title = title;
        return this;
    }

    public g b(String description) {
        this.description = description;
        return this;
    }

    public g a(Animation animation) {
        this.animation = animation;
        return this;
    }

    public g a(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public g b(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public g c(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
