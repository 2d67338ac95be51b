/*
 * Builds and drives the views of a TreeNode tree. getView makes a scroll view holding one vertical
 * column and calls addNode for each top node. addNode makes a fresh holder through the holder
 * class's (Context) constructor, wraps the row in a vertical box and hooks up the tap. A tap calls
 * the listener and then, for a non-leaf, collapseNode or expandNode. Expanding builds the child
 * boxes the first time and afterwards only shows them again, so collapsed subtrees keep their
 * views.
 */
package com.zalsano.vanoord.widgets.treeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Draws the tree under a root as nested rows in a scroll view. Tapping a row reports it to the
 * click listener and then expands or collapses its children; the child rows are made on first
 * expansion, indented by the container style's left padding.
 */
public class TreeView {

    private final Context context;
    private final TreeNode root;
    /**
     * A style resource that is read only for its left padding; 0 means children are not indented.
     */
    private int containerStyle;
    private Class<? extends TreeNode.BaseNodeViewHolder> defaultViewHolderClass;
    private TreeNode.TreeNodeClickListener nodeClickListener;

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setDefaultContainerStyle(int style) {
        containerStyle = style;
    }

    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
        defaultViewHolderClass = viewHolder;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
        nodeClickListener = listener;
    }

    /**
     * Builds the views of the top nodes; call it on the UI thread.
     */
    public View getView() {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout rootContainer = new LinearLayout(context);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rootContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The root is marked expanded because its children are always shown; it gets no holder and
        // no row.
        root.setExpanded(true);
        for (TreeNode child : root.getChildren()) {
            addNode(rootContainer, child);
        }
        return scrollView;
    }

    /**
     * Hides child rows without removing them. With includeSubnodes false, descendants keep their
     * own expanded flags, so expanding again shows them as they were.
     */
    public void collapseNode(TreeNode node, boolean includeSubnodes) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder != null) {
            // Null when the node was never expanded, so there is nothing to hide.
            if (holder.childrenContainer != null) {
                holder.childrenContainer.setVisibility(View.GONE);
            }
            holder.toggle(false);
        }
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) {
                // Descendants that were never shown have no holder, so only their flag changes.
                collapseNode(child, true);
            }
        }
    }

    /**
     * Called only from a row's tap, so the node already has a holder and a nodeView.
     */
    private void expandNode(TreeNode node) {
        node.setExpanded(true);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder.childrenContainer == null) {
            // The container is added to the node's own box after the row, so the children appear
            // beneath it.
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            applyContainerStyle(container);
            ((ViewGroup) holder.nodeView.getParent()).addView(container);
            for (TreeNode child : node.getChildren()) {
                addNode(container, child);
            }
            // Stored only after the children are added; later expansions skip the build and only
            // show it again.
            holder.childrenContainer = container;
        }
        holder.childrenContainer.setVisibility(View.VISIBLE);
        holder.toggle(true);
    }

    private void applyContainerStyle(View container) {
        if (containerStyle != 0) {
            // A missing paddingLeft gives 0. Containers nest, so the indent adds up. Example: 16
            // px padding puts level 3 rows 32 px further right than level 1.
            TypedArray a = context.obtainStyledAttributes(containerStyle, new int[]{android.R.attr.paddingLeft});
            container.setPadding(a.getDimensionPixelSize(0, 0), 0, 0, 0);
            // The TypedArray must be recycled once it has been read.
            a.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private void addNode(ViewGroup parent, final TreeNode node) {
        TreeNode.BaseNodeViewHolder holder;
        try {
            // getConstructor finds only a public (Context) constructor. Any failure, including no
            // holder class set, is rethrown as a RuntimeException.
            holder = defaultViewHolderClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("Could not make " + defaultViewHolderClass, e);
        }
        node.setViewHolder(holder);

        // Each node sits in its own vertical box: its row, then the box of its children.
        LinearLayout nodeBox = new LinearLayout(context);
        nodeBox.setOrientation(LinearLayout.VERTICAL);
        View nodeView = holder.createNodeView(node, node.getValue());
        holder.nodeView = nodeView;
        nodeBox.addView(nodeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(nodeBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        nodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the toggle, so it sees the expanded state as it was
                // before the tap.
                if (nodeClickListener != null) {
                    nodeClickListener.onClick(node, node.getValue());
                }
                if (!node.isLeaf()) {
                    if (node.isExpanded()) {
                        collapseNode(node, false);
                    } else {
                        expandNode(node);
                    }
                }
            }
        });
        // Passes the node's flag to the new holder. Child rows are not built here even when the
        // flag is true.
        holder.toggle(node.isExpanded());
    }
}
