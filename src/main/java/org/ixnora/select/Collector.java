package org.ixnora.select;

import org.ixnora.nodes.Element;
import org.ixnora.nodes.Node;

public class Collector {

    /**
     * Walks the subtree of root, root included, in document order and returns every element the
     * evaluator accepts. An empty result is an empty Elements, never null.
     */
    public static Elements collect (Evaluator eval, Element root) {
        Elements elements = new Elements();
        new NodeTraversor(new Collector.CollectingVisitor(root, elements, eval)).traverse(root);
        return  elements;
    }

    private static class CollectingVisitor implements NodeVisitor {
        private final Element root;
        private final Elements elements;
        private final Evaluator eval;

        CollectingVisitor(Element root, Elements elements, Evaluator eval) {
            this.root = root;
            this.elements = elements;
            this.eval = eval;
        }

        @Override
        public void head(Node node, int depth) {
            // Only Element nodes are offered to the evaluator; other node kinds are skipped.
            if (node instanceof Element) {
                Element el = (Element) node;
                if (eval.matches(root, el))
                    elements.addElement(el);
            }
        }

        @Override
        public void tail(Node node, int depth) {
        }
    }
}
