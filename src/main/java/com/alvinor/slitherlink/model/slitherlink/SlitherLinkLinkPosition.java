package com.alvinor.slitherlink.model.slitherlink;

/**
 * A link: z 0 joins node (x, y) to (x+1, y), z 1 joins node (x, y) to (x, y+1).
 */
public class SlitherLinkLinkPosition {
    private int x;
    private int y;
    private int z;

    public SlitherLinkLinkPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
