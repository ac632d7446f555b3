package com.alvinor.slitherlink.model.slitherlink;

/**
 * The number in a cell: how many of its four sides are lines.
 */
public class SlitherLinkConstraint {
    private SlitherLinkPosition contraintPosition;
    private int total;

    public SlitherLinkPosition getContraintPosition() {
        return contraintPosition;
    }

    public int getTotal() {
        return total;
    }
}
