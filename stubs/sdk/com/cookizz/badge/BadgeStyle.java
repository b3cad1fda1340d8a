/*
 * Stand-in for the com.cookizz.badge library: a badge's look (height, colours, text size).
 * Subclasses need a public no-argument constructor.
 */
package com.cookizz.badge;

public abstract class BadgeStyle {

    /** Badge height (the dot's diameter) in dp. */
    public abstract int sizeDp();

    public int textSizeSp() {
        return 10;
    }

    public int color() {
        return 0xFFFF3B30;
    }

    public int textColor() {
        return 0xFFFFFFFF;
    }

    static BadgeStyle of(Class<? extends BadgeStyle> type) {
        try {
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad badge style " + type, e);
        }
    }
}
