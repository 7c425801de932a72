package org.ixnora.nodes;

/**
 * The text between two tags, with its entities already decoded.
 */
public class TextNode extends Node {
    private final String text;

    public TextNode(String text) {
        this.text = text;
    }

    @Override
    TextNode copy() {
        return new TextNode(text);
    }

    @Override
    void appendHtml(StringBuilder html) {
        html.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
}
