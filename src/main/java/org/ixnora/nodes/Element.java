package org.ixnora.nodes;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ixnora.select.Collector;
import org.ixnora.select.Elements;
import org.ixnora.select.Evaluator;

/**
 * An HTML element: a lower-case tag name, its attributes in source order and its child nodes.
 * The parser's root is an element named "#root" whose children are the top-level nodes.
 */
public class Element extends Node {
    private static final List<String> VOID_TAGS = Arrays.asList("area", "base", "br", "col", "embed",
            "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

    private final String tagName;
    private final Map<String, String> attributes;

    public Element(String tagName, Map<String, String> attributes) {
        this.tagName = tagName;
        this.attributes = attributes;
    }

    public String tagName() {
        return tagName;
    }

    /** The attribute's value, or "" when the element does not have it. */
    public String attr(String key) {
        String value = attributes.get(key);
        return value == null ? "" : value;
    }

    public boolean hasAttr(String key) {
        return attributes.containsKey(key);
    }

    /** True when className is one of the whitespace-separated names in the class attribute. */
    public boolean hasClass(String className) {
        for (String name : attr("class").split("\\s+")) {
            if (name.length() > 0 && name.equals(className))
                return true;
        }
        return false;
    }

    /** True for the elements that have no content and no end tag (img, br, input ...). */
    public boolean isVoid() {
        return VOID_TAGS.contains(tagName);
    }

    public void appendChild(Node child) {
        child.parent = this;
        childNodes.add(child);
    }

    /** This element and its descendants that have the class, in document order. */
    public Elements getElementsByClass(String className) {
        return Collector.collect(new Evaluator.AttributeEvaluator(className), this);
    }

    /** This element and its descendants with the tag name, in document order. */
    public Elements getElementsByTag(String tagName) {
        return Collector.collect(new Evaluator.TagEvaluator(tagName.toLowerCase(Locale.ROOT)), this);
    }

    @Override
    public Element copy() {
        Element copy = new Element(tagName, new LinkedHashMap<>(attributes));
        for (Node child : childNodes)
            copy.appendChild(child.copy());
        return copy;
    }

    @Override
    void appendHtml(StringBuilder html) {
        // The root only holds the document, so only its children are written.
        boolean root = tagName.equals("#root");
        if (!root) {
            html.append('<').append(tagName);
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                html.append(' ').append(attribute.getKey()).append("=\"")
                        .append(attribute.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
            }
            html.append('>');
            if (isVoid())
                return;
        }
        for (Node child : childNodes)
            child.appendHtml(html);
        if (!root)
            html.append("</").append(tagName).append('>');
    }
}
