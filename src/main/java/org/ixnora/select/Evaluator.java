package org.ixnora.select;

import org.ixnora.nodes.Element;

/**
 * A test on one element. root is the element the search started from, passed so that a test can
 * judge relative to it.
 */
public abstract class Evaluator {
    protected Evaluator() {}

    public abstract boolean matches (Element root, Element element);

    public static final class TagEvaluator extends Evaluator {
        private String tagName;

        public TagEvaluator(String tagName) {
            this.tagName = tagName;
        }

        @Override
        public boolean matches(Element root, Element element) {
            // Exact, case-sensitive comparison with tagName().
            return element.tagName().equals(tagName);
        }

        @Override
        public String toString() {
            return String.format("%s", tagName);
        }
    }

    public static final class AttributeEvaluator extends Evaluator {
        private String key;

        public AttributeEvaluator(String key) {
            this.key = key;
        }

        @Override
        public boolean matches(Element root, Element element) {
            // Matches on hasClass with the key, and toString renders the key as ".key".
            return element.hasClass(key);
        }

        @Override
        public String toString() {
            return String.format(".%s", key);
        }

    }
}
