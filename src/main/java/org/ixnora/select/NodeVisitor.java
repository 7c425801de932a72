package org.ixnora.select;

import org.ixnora.nodes.Node;

/**
 * Callback pair used by NodeTraversor. depth is 0 for the traversal root.
 */
public interface NodeVisitor {
    public void head(Node node, int depth);

    public void tail(Node node, int depth);
}
