/*
 * Splits a sponsor list into pages of a fixed number of logos and cycles through them in a
 * ViewFlipper. Each loadImages call rebuilds every page from scratch, gives each page its size by
 * hand before its logos load, and starts flipping only when there is more than one page.
 * setCountOfDisplayedLogos takes effect on the next loadImages.
 */
package com.zalsano.vanoord.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.zalsano.vanoord.models.mainmodels.SponsorModel;

import java.util.List;

/**
 * Sponsor logos in pages that take turns: each page is a SponsorFeed holding the next
 * countOfDisplayedLogos sponsors, and the pages flip at the flip interval with the in and out
 * animations set by the caller.
 */
public class AnimatedSponsorFeed extends ViewFlipper {

    /**
     * Logos per page; when loading, zero or a negative value counts as 1.
     */
    private int countOfDisplayedLogos = 1;

    public AnimatedSponsorFeed(Context context) {
        super(context);
    }

    public AnimatedSponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the pages. A height of -1 takes this view's own height; withPadding false draws
     * the logos edge to edge instead of with SponsorFeed's padding. Call it after layout, since
     * logo sizes come from this view's width.
     */
    public void loadImages(List<SponsorModel> sponsors, int height, boolean withPadding) {
        // Stopping first keeps a list that now fits on one page from flipping on, since flipping
        // restarts only for several pages.
        stopFlipping();
        removeAllViews();
        int pageHeight = height == -1 ? getHeight() : height;
        int count = countOfDisplayedLogos > 0 ? countOfDisplayedLogos : 1;

        // With 5 sponsors and 2 per page, the pages hold sponsors 0–1, 2–3 and 4; an empty list
        // adds no page.
        for (int start = 0; start < sponsors.size(); start += count) {
            SponsorFeed page = new SponsorFeed(getContext());
            page.setCountOfDisplayedLogos(count);
            // SponsorFeed sizes its logos from its own size, so the page gets it before loading.
            page.layout(0, 0, getWidth(), pageHeight);
            page.loadImages(sponsors.subList(start, Math.min(start + count, sponsors.size())));
            if (!withPadding) {
                // The cast requires the page's first child to be the LinearLayout row that holds
                // the logos.
                LinearLayout row = (LinearLayout) page.getChildAt(0);
                for (int i = 0; i < row.getChildCount(); i++) {
                    row.getChildAt(i).setPadding(0, 0, 0, 0);
                }
            }
            addView(page, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight));
        }

        // A single page stays still, and no page leaves the view empty.
        if (getChildCount() > 1) {
            startFlipping();
        }
    }

    public void setCountOfDisplayedLogos(int countOfDisplayedLogos) {
        this.countOfDisplayedLogos = countOfDisplayedLogos;
    }
}
