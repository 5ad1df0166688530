package com.zalteto.epos.services.data.tree;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Simple generic tree structure
 */

public class TreeNode<T> implements Iterable<TreeNode<T>> {

    private T mData;
    private TreeNode<T> mParent;
    /**
     * This list is created lazily. Both null and empty mean a leaf.
     */
    private List<TreeNode<T>> mChildren;

    public TreeNode(T data) {
        mData = data;
    }

    /**
     * The list is kept as given, not copied. The given children do not get their parent set to
     * this node.
     */
    public TreeNode(T data, TreeNode<T> parent, List<TreeNode<T>> children) {
        this.mData = data;
        this.mParent = parent;
        this.mChildren = children;
    }

    /** Create a new child and add it to the list of children of this node
     *
     * @param child: the data of the new node
     * @return: the new node created.
     */
    public TreeNode<T> addChild(T child) {
        TreeNode<T> childNode = new TreeNode<>(child);
        childNode.mParent = this;
        this.childrenToInsert().add(childNode);
        return childNode;
    }

    /** Add a child node to the list of children of this node.
     *
     * @param childNode: the node to add
     * @return: the added node.
     */
    public TreeNode<T> addChildNode(TreeNode<T> childNode) {
        // The node is not removed from any previous parent's child list.
        childNode.mParent = this;
        this.childrenToInsert().add(childNode);
        return childNode;
    }

    /** Recursively find a node
     *
     * Find is done on the data object. The compare logic must be implemented based on the key
     * set on the node. The supplied compare object will presumably have a key with equal value
     * to the key to find and return 0 on comparison.
     *
     * @param cmp: compare object used to find the tree node with the same key
     * @return: The TreeNode found or null if no TreeNode is found
     */
    public TreeNode<T> findNode(Comparable<T> cmp) {
        // The search is depth-first, checking this node before its children. The first match is
        // returned, and cmp may be passed null data.
        if (cmp.compareTo(mData) == 0) return this;

        if (!isLeaf()) {
            for (TreeNode<T> child : mChildren) {
                TreeNode<T> result = child.findNode(cmp);
                if (result != null) return result;
            }
        }

        return null;
    }

    /** returns a list with all child nodes of this node
     *
     * @return: List with all child nodes of this node
     */
    public List<TreeNode<T>> children() {
        // With children, this returns the live list. Without children, it returns an immutable
        // empty list, so add through addChild.
        return mChildren == null ? Collections.<TreeNode<T>>emptyList() : mChildren;
    }

    private List<TreeNode<T>> childrenToInsert() {
        if (mChildren == null) {
            mChildren = new LinkedList<>();
        }
        return mChildren;
    }

    public T getData() {
        return mData;
    }

    public int getLevel() {
        // The level counts edges up to the root: the root is 0 and its children are 1.
        return this.isRoot() ? 0 : mParent.getLevel() + 1;
    }

    public TreeNode<T> getParent() {
        return mParent;
    }

    public boolean hasChildren() {
        return mChildren != null && mChildren.size() >0;
    }

    /**
     * True when this node has no grandchildren, meaning it is a leaf or all its children are
     * leaves.
     */
    public boolean isLastBranch() {
        if (isLeaf()) return true;
        for (TreeNode<T> node : mChildren) {
            if (!node.isLeaf()) return false;
        }
        return true;
    }

    public boolean isLeaf() {
        return mChildren == null || mChildren.size() == 0;
    }

    public boolean isRoot() {
        return mParent == null;
    }

    @Override
    public Iterator<TreeNode<T>> iterator() {
        return new TreeNodeIterator<>(this);
    }

    /**
     * print the content of this node and the (grand)children beneath it
     */
    public void print() {
        print("", true);
    }

    public void print(String indent, boolean isTail) {
        System.out.println(indent + (isTail ? "└── " : "├── ") + toString());
        if (!isLeaf()) {
            // Every child but the last is drawn with "├──". The last is drawn with "└──", so the
            // tree lines close correctly.
            for (int i = 0; i < mChildren.size()-1; i++) {
                TreeNode<T> node = mChildren.get(i);
                node.print(indent + (isTail ? "    " : "│   "), false);
            }
            if (mChildren.size() > 0) {
                mChildren.get(mChildren.size() - 1)
                        .print(indent + (isTail ? "    " : "│   "), true);
            }
        }
    }

    public void setData(T data) {
        mData = data;
    }

    public String toString() {
        return (mData != null) ? mData.toString() : "[data null]";
    }
}
