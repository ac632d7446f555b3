package com.alvinor.slitherlink.model.slitherlink;

/**
 * A link as the player marked it: 1 = line, 0 = undecided, -1 = cross.
 */
public class SlitherLinkLinkPlay {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
