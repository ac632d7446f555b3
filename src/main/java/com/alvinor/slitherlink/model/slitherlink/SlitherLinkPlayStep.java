/*
 * Records one link change for undo: where it happened and the value the link held before and
 * after. Undo needs position and before to put the old value back. The steps are saved inside the
 * game's step list, and before and after are separate SlitherLinkLinkPlay objects, so Gson writes
 * each one nested in its step.
 */
package com.alvinor.slitherlink.model.slitherlink;

/**
 * One undo entry: a link's value before and after. haveMore joins it to the step below it.
 */
public class SlitherLinkPlayStep {
    private SlitherLinkLinkPlay before;
    private SlitherLinkLinkPlay after;
    private SlitherLinkLinkPosition position;
    private boolean haveMore;

    public SlitherLinkLinkPlay getBefore() {
        return before;
    }

    public void setBefore(SlitherLinkLinkPlay before) {
        this.before = before;
    }

    public void setAfter(SlitherLinkLinkPlay after) {
        this.after = after;
    }

    public SlitherLinkLinkPosition getPosition() {
        return position;
    }

    public void setPosition(SlitherLinkLinkPosition position) {
        this.position = position;
    }

    public boolean getHaveMore() {
        return haveMore;
    }

    public void setHaveMore(boolean haveMore) {
        this.haveMore = haveMore;
    }
}
