/*
 * Builds the player's empty grid of marks for a board of the given size. Each of the (size+1) x
 * (size+1) nodes gets two links: index 0 runs to the right and index 1 runs downward, as z does in
 * SlitherLinkLinkPosition. Nodes on the right and bottom edges also get links that lead off the
 * board, so code walking the grid has to skip z 0 at x = size and z 1 at y = size. Example: size 5
 * gives 6 x 6 nodes and 72 link objects.
 */
package com.alvinor.slitherlink.model.slitherlink;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's marks, read as link[y][x][z] over the (size+1) x (size+1) nodes.
 */
public class SlitherLinkBoardPlay {
    private List<List<List<SlitherLinkLinkPlay>>> link;

    public SlitherLinkBoardPlay(int size) {
        link = new ArrayList<>();
        for (int y = 0; y <= size; y++) {
            List<List<SlitherLinkLinkPlay>> row = new ArrayList<>();
            for (int x = 0; x <= size; x++) {
                List<SlitherLinkLinkPlay> node = new ArrayList<>();
                // A new link starts at value 0, undecided, because an int field defaults to 0.
                node.add(new SlitherLinkLinkPlay());
                node.add(new SlitherLinkLinkPlay());
                row.add(node);
            }
            link.add(row);
        }
    }

    public List<List<List<SlitherLinkLinkPlay>>> getLink() {
        return link;
    }
}
