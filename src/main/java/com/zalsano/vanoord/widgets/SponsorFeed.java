/*
 * Horizontally scrolling strip of sponsor logos. loadImages rebuilds a single inner row with one
 * ImageView per sponsor, sizes each logo from the view's current width divided by the number of
 * logos meant to fit on screen, and starts an asynchronous image load for each. A tap maps the
 * tapped view's id back to its position in the sponsor list and hands that sponsor to ViewUtils.
 */
package com.zalsano.vanoord.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ViewUtils;

import java.util.List;

public class SponsorFeed extends HorizontalScrollView {
    private List<SponsorModel> sponsors;
    /**
     * Logos meant to be visible at once. loadImages lowers it to the sponsor count when fewer
     * sponsors are given, and the lowered value stays in place for later calls.
     */
    private int countOfDisplayedLogos = 1;
    private LinearLayout child;
    private int paddingLeft, paddingRight;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // loadImages sets each view id to its list position, so the id indexes straight into
            // the list passed by the latest call.
            ViewUtils.sponsorFeedClicked(getContext(), sponsors.get(v.getId()));
        }
    };

    public SponsorFeed(Context context) {
        super(context);
    }

    public SponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Relies on getWidth and getHeight, which are 0 until the view has been laid out, so this
     * should run after layout.
     */
    public void loadImages(List<SponsorModel> sponsors) {
        paddingLeft = 10;
        paddingRight = 10;
        // Reuses an existing row and clears it, so repeated calls do not stack old logos.
        child = (LinearLayout) getChildAt(0);
        if (child == null) {
            child = new LinearLayout(getContext());
            child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            addView(child);
        } else {
            child.removeAllViews();
        }

        this.sponsors = sponsors;

        // Example: with the count at 3 and 2 sponsors, the count drops to 2 and each logo is
        // width/2 wide. With 1 sponsor on a 600 px view, each side gets 10 + 200 = 210 px of
        // padding, which centres the logo in the middle third.
        if (sponsors.size() <= getCountOfDisplayedLogos()) {
            setCountOfDisplayedLogos(sponsors.size());

            if (sponsors.size() == 1) {
                paddingLeft += getWidth() / 3;
                paddingRight += getWidth() / 3;
            }
        }

        for (int i = 0; i < sponsors.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            // An empty list sets the count to 0. The guard then divides by 1, and the loop adds
            // nothing.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    getWidth() / (getCountOfDisplayedLogos() != 0 ? getCountOfDisplayedLogos() : 1),
                    getHeight()));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(onClickListener);
            imageView.setId(i);
            imageView.setPadding(paddingLeft, 10, paddingRight, 10);
            imageView.invalidate();
            child.addView(imageView);
            AsyncImageLoader.displayImage(imageView, sponsors.get(i).getImage());
        }
    }

    public int getCountOfDisplayedLogos() {
        return countOfDisplayedLogos;
    }

    public void setCountOfDisplayedLogos(int countOfDisplayedLogos) {
        this.countOfDisplayedLogos = countOfDisplayedLogos;
    }
}
