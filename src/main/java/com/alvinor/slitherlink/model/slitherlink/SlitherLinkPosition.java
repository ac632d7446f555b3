package com.alvinor.slitherlink.model.slitherlink;

/**
 * A node (x, y) of the board, or a cell by its top-left node. Equal by its coordinates.
 */
public class SlitherLinkPosition {
    private int x;
    private int y;

    public SlitherLinkPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SlitherLinkPosition)) return false;
        SlitherLinkPosition other = (SlitherLinkPosition) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }
}
