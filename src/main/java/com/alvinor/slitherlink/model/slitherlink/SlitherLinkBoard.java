package com.alvinor.slitherlink.model.slitherlink;

import java.util.List;

/**
 * A level: size x size cells, its numbers, and the solution as values[y][x][z] over the
 * (size+1) x (size+1) nodes, 1 = line and -1 = no line.
 */
public class SlitherLinkBoard {
    private int size;
    private List<SlitherLinkConstraint> slitherLinkConstraints;
    private List<List<List<Integer>>> values;

    public int getSize() {
        return size;
    }

    public List<SlitherLinkConstraint> getSlitherLinkConstraints() {
        return slitherLinkConstraints;
    }

    public List<List<List<Integer>>> getValues() {
        return values;
    }
}
