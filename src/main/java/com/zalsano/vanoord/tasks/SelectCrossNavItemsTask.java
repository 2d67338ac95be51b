/*
 * Builds the navigation drawer's tree menu from content-list rows in the database, on a background
 * thread, and installs it in the drawer container. doInBackground resets the three visibility
 * flags, then getCategoryItems reads rows level by level, recursing into categories, adding
 * divider nodes, and setting flags for the settings, profile and log-out entries. onPostExecute
 * swaps the tree view into the container and applies those flags to the three views. Tapping a
 * leaf closes the drawer and opens a module, a content page or a web page through startItem;
 * tapping a node with children collapses its expanded siblings.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.ContentPageActivity;
import com.zalsano.vanoord.activities.WebViewActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.holders.TreeItemHolder;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.zalsano.vanoord.widgets.treeview.TreeNode;
import com.zalsano.vanoord.widgets.treeview.TreeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectCrossNavItemsTask extends AsyncTaskCompat<Void, Void, TreeView> {

    public static final String EXTRA_TYPES = "contentTypes";

    /**
     * Weak references let the container and the drawer be collected while the task runs; both are
     * null-checked before use.
     */
    private WeakReference<FrameLayout> vListReference;
    private WeakReference<DrawerLayout> vDrawLayoutReference;
    private Context mContext;
    private View userProfile;
    private View settings;
    private View logOut;
    private boolean userProfileVisible;
    private boolean settingsVisible;
    private boolean logOutVisible;
    private int actionBarColor;
    private int currentUserId;
    /**
     * Rows whose image equals this config id are shown without an icon.
     */
    private int defaultIconId;

    public SelectCrossNavItemsTask(Context context, FrameLayout vList, LinearLayout drawerChild, View userProfile, View settings, View logOut, int actionBarColor) {
        this.vListReference = new WeakReference<>(vList);
        // Holds null when drawerChild's parent is not a DrawerLayout; closing the drawer is then
        // skipped on tap.
        this.vDrawLayoutReference = drawerChild.getParent() instanceof DrawerLayout ? new WeakReference<>((DrawerLayout) drawerChild.getParent()) : new WeakReference<DrawerLayout>(null);
        mContext = context;
        this.userProfile = userProfile;
        this.settings = settings;
        this.logOut = logOut;
        this.actionBarColor = actionBarColor;
    }

    @Override
    protected TreeView doInBackground(Void... params) {
        TreeNode root = TreeNode.root();
        SQLiteDataHelper db = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            defaultIconId = ConfigUnits.getInt(db, "imagesDefaultContentListId");
            // Reset here because getCategoryItems only ever sets these flags to true.
            userProfileVisible = false;
            settingsVisible = false;
            logOutVisible = false;
            // -1 means there is no self user, which hides the log-out entry in onPostExecute.
            currentUserId = NetworkingUtils.ensureSelfUserExist(db);
            // Parent id -1 selects the top-level rows; deeper levels are loaded by recursion.
            getCategoryItems(-1, root, db, actionBarColor);
        } catch (Exception e) {
            // After a failure the tree still gets built, holding whatever nodes were added before
            // the exception.
            e.printStackTrace();
        } finally {
            if (db != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        final TreeView treeView = new TreeView(mContext, root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(TreeItemHolder.class);
        treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
            @Override
            public void onClick(TreeNode node, Object value) {
                // Nodes with children act as an accordion: opening one collapses any expanded
                // sibling at the same level.
                if (!node.getChildren().isEmpty()) {
                    TreeNode parentNode = node.isRoot() ? node.getRoot() : node.getParent();
                    for (TreeNode nodeSibling : parentNode.getChildren()) {
                        if (nodeSibling != node && nodeSibling.isExpanded()) {
                            treeView.collapseNode(nodeSibling, true);
                        }
                    }
                } else {
                    TreeItemHolder.TreeItem item = (TreeItemHolder.TreeItem) value;
                    // Divider nodes are leaves but ignore taps.
                    if (item.contentType != ContentListModel.ContentType.DIVIDER) {
                        DrawerLayout drawLayout = vDrawLayoutReference.get();
                        if (drawLayout != null) {
                            drawLayout.closeDrawers();
                        }
                        startItem(item.content, item.title, item.contentType);
                    }
                }
            }
        });
        return treeView;
    }

    @Override
    protected void onPostExecute(TreeView treeView) {
        FrameLayout vList = vListReference.get();
        if (vList != null) {
            vList.removeAllViews();
            vList.addView(treeView.getView());
        }
        settings.setVisibility(settingsVisible ? View.VISIBLE : View.GONE);
        userProfile.setVisibility(userProfileVisible ? View.VISIBLE : View.GONE);
        // The profile and log-out flags are always set together, so log-out shows exactly when the
        // profile module exists and a self user id was found.
        logOut.setVisibility(logOutVisible && userProfileVisible && currentUserId != -1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only when the context is a BaseActivity. The row's content is read as a module id for
     * MODULE, a page id for CONTENT_PAGE, and a URL for WEB_CONTAINER. Any other type, such as an
     * empty CATEGORY that ended up as a leaf, does nothing.
     */
    private void startItem(String content, String title, ContentListModel.ContentType contentType) {
        if (mContext instanceof BaseActivity) {
            switch (contentType) {
                case MODULE:
                    int id = Integer.parseInt(content);
                    ActivityUnits.goToModuleByActionType(id, mContext, title, null);
                    break;
                case CONTENT_PAGE:
                    Intent pageIntent = new Intent(mContext, ContentPageActivity.class);
                    pageIntent.putExtra("id", Integer.valueOf(content));
                    pageIntent.putExtra("title", title);
                    ((BaseActivity) mContext).startActivityForResult(pageIntent, 0);
                    break;
                case WEB_CONTAINER:
                    if (!TextUtils.isEmpty(content)) {
                        Intent webIntent = null;
                        try {
                            webIntent = new Intent(mContext, WebViewActivity.class);
                            webIntent.putExtra("url", content);
                            webIntent.putExtra("title", title);
                            ((BaseActivity) mContext).startActivityForResult(webIntent, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty URL shows a "nothing to show" snackbar instead of opening a
                        // blank page.
                        CancelableSnackBar.show(null, mContext, R.string.nothing_to_show, -1).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the rows under parentId, turns them into child nodes of nodeToFill, and recurses into
     * each category first, so a subtree is complete before it is added.
     */
    private void getCategoryItems(int parentId, TreeNode nodeToFill, SQLiteDataHelper db, int actionBarColor) {
        ArrayList<TreeNode> childNodes = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.getPreparedQueries().hamburgerMenuContentListItems(Global.currentLanguage, parentId, "Contentlist._id",
                    "content", "image", "localized_title", "content_type");
            if (cursor.moveToFirst()) {
                // Starts false, so the first visible non-divider row gets a leading separator.
                boolean wasPrevDividable = false;
                do {
                    TreeNode child;
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    String title = cursor.getString(cursor.getColumnIndex("localized_title"));
                    int iconId = cursor.getInt(cursor.getColumnIndex("image"));
                    ContentListModel.ContentType contentType = ContentListModel.ContentType.valueOf(cursor.getString(cursor.getColumnIndex("content_type")));
                    int badges = 0;
                    if (contentType == ContentListModel.ContentType.MODULE) {
                        int moduleType = Integer.parseInt(content);
                        // Modules 50 and 64 are not added to the tree; they only make the settings
                        // and profile (with log-out) entries visible.
                        if (moduleType == 50) {
                            settingsVisible = true;
                            // continue in a do-while jumps to moveToNext and leaves
                            // wasPrevDividable unchanged. So for rows DIVIDER, module 50, B, row B
                            // still counts as following a divider and gets no separator.
                            continue;
                        } else if (moduleType == 64) {
                            userProfileVisible = true;
                            logOutVisible = true;
                            continue;
                        } else {
                            // The badge count is looked up per module type and shown on the item.
                            badges = LFUtils.getBadgeCount(moduleType, db);
                        }
                    }
                    // separator before every item that doesn't directly follow a divider
                    if (contentType != ContentListModel.ContentType.DIVIDER && !wasPrevDividable) {
                        TreeItemHolder.TreeItem child0 = new TreeItemHolder.TreeItem(0, null, 0, null, ContentListModel.ContentType.DIVIDER, true, actionBarColor);
                        childNodes.add(new TreeNode(child0));
                    }
                    // An icon equal to the default image becomes 0 in the item.
                    iconId = iconId == defaultIconId ? 0 : iconId;
                    TreeItemHolder.TreeItem item = new TreeItemHolder.TreeItem(iconId, title, badges, content, contentType, false, actionBarColor);
                    child = new TreeNode(item);
                    if (contentType == ContentListModel.ContentType.CATEGORY) {
                        getCategoryItems(id, child, db, actionBarColor);
                    }
                    childNodes.add(child);

                    // Only a DIVIDER row sets this, so a divider suppresses the separator before
                    // the next visible row. For rows A, DIVIDER, B the result is separator, A,
                    // DIVIDER, B.
                    wasPrevDividable = contentType == ContentListModel.ContentType.DIVIDER;
                }
                while (cursor.moveToNext());
            }
        } finally {
            // Closes the cursor even when a row fails, for example when valueOf meets an unknown
            // content_type; that exception then reaches the catch in doInBackground.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // A category with no rows gets no children, so it behaves as a leaf: tapping it closes the
        // drawer, and startItem ignores it.
        if (!childNodes.isEmpty()) {
            nodeToFill.addChildren(childNodes);
        }
    }
}
