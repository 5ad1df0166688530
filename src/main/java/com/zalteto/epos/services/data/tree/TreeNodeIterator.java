/*
 * Keeps a stack of nodes still to visit. Each next pops one node and pushes its children, so the
 * children come out before the node's later siblings.
 */
package com.zalteto.epos.services.data.tree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a node and everything beneath it depth-first, each node before its children.
 */
class TreeNodeIterator<T> implements Iterator<TreeNode<T>> {
    private final Deque<TreeNode<T>> pending = new ArrayDeque<>();

    TreeNodeIterator(TreeNode<T> root) {
        // The root must not be null, because ArrayDeque rejects null elements.
        pending.push(root);
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public TreeNode<T> next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        TreeNode<T> node = pending.pop();
        List<TreeNode<T>> children = node.children();
        // Children are pushed last-to-first so the first child ends up on top. For children A, B,
        // C the pushes are C, B, A, and A is returned next.
        for (int i = children.size() - 1; i >= 0; i--) {
            pending.push(children.get(i));
        }
        return node;
    }
}
