/*
 * Holds a tree of values for TreeView: each node keeps its parent, its ordered children, whether
 * its children are shown and the holder that draws it. Parents are set only by addChildren, and
 * getRoot and getLevel walk that chain upward. A node made by root() has a null value; its
 * children are drawn at level 1. The expanded flag and the view holder are changed only through
 * package-private setters, which TreeView calls as it builds and toggles rows.
 */
package com.zalsano.vanoord.widgets.treeview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of a TreeView: a value, its children and whether they are shown. The root holds the top
 * nodes and is not drawn; its children are level 1.
 */
public class TreeNode {

    private final Object value;
    /**
     * Null until the node is passed to a parent's addChildren; a node with no parent counts as a
     * root.
     */
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    /**
     * Starts false.
     */
    private boolean expanded;
    private BaseNodeViewHolder viewHolder;

    public TreeNode(Object value) {
        this.value = value;
    }

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode addChildren(Collection<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            // The node's parent link is set to this node, and the node is not removed from any
            // list it was in before.
            node.parent = this;
            children.add(node);
        }
        return this;
    }

    public List<TreeNode> getChildren() {
        // Returns the node's own list, so adding to it directly changes the tree without setting
        // parents.
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode getRoot() {
        TreeNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    /**
     * Number of ancestors: 0 for the root, 1 for its children.
     */
    public int getLevel() {
        int level = 0;
        // Example: a node under a top node under the root has level 2.
        for (TreeNode node = parent; node != null; node = node.parent) {
            level++;
        }
        return level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isLeaf() {
        // TreeView neither expands nor collapses a leaf when it is tapped.
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    Object getValue() {
        return value;
    }

    BaseNodeViewHolder getViewHolder() {
        return viewHolder;
    }

    void setViewHolder(BaseNodeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /**
     * Makes the row view of a node from its value. A holder serves one node; TreeView makes it
     * through its (Context) constructor.
     */
    public abstract static class BaseNodeViewHolder<E> {
        protected Context context;
        /**
         * The row made by createNodeView, set by TreeView right after the call.
         */
        View nodeView;
        /**
         * Stays null until the node is first expanded.
         */
        View childrenContainer;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        /**
         * Called once when the node's row is built. TreeView then sets its own click listener on
         * the returned view, which replaces any listener set here.
         */
        public abstract View createNodeView(TreeNode node, E value);

        /**
         * Called when the node is expanded (true) or collapsed (false).
         */
        public void toggle(boolean active) {
        }
    }
}
