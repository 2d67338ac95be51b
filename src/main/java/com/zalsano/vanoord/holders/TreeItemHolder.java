/*
 * Builds the view for each tree node, picking one of two divider layouts or a titled item layout
 * by the item's content type. Below level 1, rows are indented one 36dp step per extra level and
 * tinted with the item's action-bar color lightened by brighten. The holder keeps the arrow of the
 * last item row it built, and toggle changes that arrow's drawable level.
 */
package com.zalsano.vanoord.holders;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.treeview.TreeNode;

public class TreeItemHolder extends TreeNode.BaseNodeViewHolder<TreeItemHolder.TreeItem> {

    /**
     * Stays null until an item row (not a divider) is built, which is why toggle checks it first.
     */
    private ImageView arrowView;

    public TreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, TreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        int currentLevel = node.getLevel();
        int spaceLevelDP = LFUtils.getPixelsFromDp(context, 36);
        int tree_icon_dim = (int) context.getResources().getDimension(R.dimen.tree_icon);
        int base_margin = (int) context.getResources().getDimension(R.dimen.base_margin);

        // Dividers show no text, arrow, icon or badge, and a small divider gets no level styling
        // at all.
        if (value.contentType == ContentListModel.ContentType.DIVIDER) {
            if (value.smallDivider) {
                view = inflater.inflate(R.layout.tree_item_divider_2, null, false);
            } else {
                view = inflater.inflate(R.layout.tree_item_divider, null, false);
                // Level-1 dividers keep the layout's own look. Example: at level 3, itemLevel is
                // 2, so the color is brightened by 0.08 and the 1dp line starts 72dp in.
                if (currentLevel != 1) {
                    View divider = view.findViewById(R.id.divider);
                    int itemLevel = currentLevel - 1;
                    int dividerColor = brighten(value.actionBarColor, itemLevel * 0.04f);
                    view.setBackgroundColor(dividerColor);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LFUtils.getPixelsFromDp(context, 1));
                    params.setMargins(spaceLevelDP * itemLevel, 0, 0, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    divider.setLayoutParams(params);
                }
            }
        } else {
            view = inflater.inflate(R.layout.tree_item, null, false);
            TextView titleView = (TextView) view.findViewById(R.id.text);
            titleView.setText(value.title);

            arrowView = (ImageView) view.findViewById(R.id.arrow);
            // A leaf has nothing to expand, so its arrow takes no space.
            int iconVisibility = node.isLeaf() ? View.GONE : View.VISIBLE;
            arrowView.setVisibility(iconVisibility);

    		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
    		// Only positive image ids are loaded; otherwise the icon is INVISIBLE, not GONE, so it
    		// still takes its space.
    		if (value.imageId > 0) {
                iconView.setVisibility(View.VISIBLE);
                AsyncImageLoader.displayImage(iconView, value.imageId);
            } else {
                iconView.setVisibility(View.INVISIBLE);
            }
            
            // At level 2 the icon sits 36dp plus base_margin from the left, with half of
            // base_margin on its right.
            if (currentLevel != 1) {
                int into = currentLevel - 1;
                int backgroundColor = brighten(value.actionBarColor, into * 0.04f);
                view.setBackgroundColor(backgroundColor);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tree_icon_dim, tree_icon_dim);
                params.setMargins(spaceLevelDP * into + base_margin, 0, (int) (base_margin / 2.0), 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iconView.setLayoutParams(params);
            }

            TextView tv = (TextView) view.findViewById(R.id.number_badge);
            // Only zero hides the badge; any other count, including a negative one, is shown as
            // text.
            if (value.badgeCount != 0) {
                tv.setText(String.valueOf(value.badgeCount));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Active sets drawable level 2 and inactive sets level 1.
        if (arrowView != null) {
            arrowView.getBackground().setLevel(active ? 2 : 1);
        }
    }

    /**
     * Adds fraction times 255 to each of red, green and blue, caps each at 255 and keeps alpha.
     * Example: 0.04 adds 10.2, so a red of 100 becomes 110 after rounding and 250 becomes 255.
     */
    public static int brighten(final int color, final double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = (int) Math.round(Math.min(255, red + 255 * fraction));
        green = (int) Math.round(Math.min(255, green + 255 * fraction));
        blue = (int) Math.round(Math.min(255, blue + 255 * fraction));
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * smallDivider and actionBarColor are read only by createNodeView; content is stored and not
     * read here.
     */
    public static class TreeItem {
        private boolean smallDivider;
        private int actionBarColor;
        public int imageId;
        public String title;
        public int badgeCount;
        public String content;
        public ContentListModel.ContentType contentType;

        public TreeItem(int image, String title, int badgeCount, String content, ContentListModel.ContentType contentType,
                boolean smallDivider, int actionBarColor) {
            super();
            this.imageId = image;
            this.title = title;
            this.badgeCount = badgeCount;
            this.content = content;
            this.contentType = contentType;
            this.smallDivider = smallDivider;
            this.actionBarColor = actionBarColor;
        }

    }
}
