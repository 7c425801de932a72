package org.ixnora.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed HTML tree: an Element or a TextNode. Text nodes have no children.
 */
public abstract class Node {
    Node parent;
    final List<Node> childNodes = new ArrayList<>();

    /** The enclosing element, or null for a root or a copy. */
    public Node parent() {
        return parent;
    }

    public List<Node> childNodes() {
        return childNodes;
    }

    public Node childNode(int index) {
        return childNodes.get(index);
    }

    /** The node after this one under the same parent, or null when this is the last or has no parent. */
    public Node nextSibling() {
        if (parent == null)
            return null;
        int index = parent.childNodes.indexOf(this);
        return index + 1 < parent.childNodes.size() ? parent.childNodes.get(index + 1) : null;
    }

    public String outerHtml() {
        StringBuilder html = new StringBuilder();
        appendHtml(html);
        return html.toString();
    }

    /** A deep copy with no parent. */
    abstract Node copy();

    abstract void appendHtml(StringBuilder html);
}
