package org.ixnora.select;

import org.ixnora.nodes.Node;

public class NodeTraversor {

    private NodeVisitor visitor;

    public NodeTraversor(NodeVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Iterative depth-first walk: head on entering a node and tail on leaving it, so a deep tree
     * does not grow the call stack. Siblings of root are never visited.
     */
    public void traverse (Node root) {
        Node node = root;
        int depth = 0;

        while (node != null) {
            visitor.head(node, depth);
            if (node.childNodes().size() > 0) {
                node = node.childNode(0);
                depth++;
            } else {
                // Climbs until it reaches a node with a next sibling, calling tail on each node on
                // the way. The depth > 0 check stops the climb at root.
                while (node.nextSibling() == null && depth > 0) {
                   visitor.tail(node, depth);
                   node = node.parent();
                   depth--;
                }
                visitor.tail(node, depth);
                if (node == root)
                    break;
                node = node.nextSibling();
            }
        }
    }
}
