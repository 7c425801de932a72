package org.ixnora.select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.ixnora.nodes.Element;

/**
 * A list of elements that delegates to a backing list. It implements the raw List type, so the
 * Object-taking methods cast to Element and throw ClassCastException for anything else.
 */
public class Elements implements Cloneable, List {
    private List<Element> elements;

    public Elements() {
        elements =  new ArrayList<>();
    }

    /**
     * Wraps the given list without copying it, so changes made through either reference are seen
     * by both.
     */
    public Elements(List<Element> elements) {
        this.elements = elements;
    }

    /**
     * Returns the value from the first element that has the attribute. Returns an empty string
     * when no element has it or the list is empty.
     */
    public String attr(String key) {
        for (Element element: elements) {
            if (element.hasAttr(key))
                return element.attr(key);
        }
        return "";
    }

    public Element elementAt(int index) {
        return elements.get(index);
    }

    public Element replaceElement(int index, Element element) {
        return elements.set(index, element);
    }

    /**
     * Builds a new list of element.copy() for each entry, so the result never shares its backing
     * list with this one.
     */
    public Elements copy() {
        List<Element> copy = new ArrayList<>();
        for (Element element : elements)
            copy.add(element.copy());
        return new Elements(copy);
    }

    public boolean addElement(Element element) {
        return  elements.add(element);
    }

    // list implementations
    @Override
    public void add(int index, Object element) {
        insertElement(index, (Element) element);
    }

    @Override
    public boolean add(Object element) {
        return addElement((Element) element);
    }

    @Override
    public boolean addAll(int index, Collection elements) {
        return this.elements.addAll(index, elements);
    }

    @Override
    public boolean addAll(Collection elements) {
        return this.elements.addAll(elements);
    }

    /**
     * Joins the outer HTML of each element with newlines. An empty list gives an empty string.
     */
    public String outerHtml() {
        StringBuilder builder = new StringBuilder();
        for (Element el : elements) {
            // The separator depends on the builder's length, so an empty outerHtml at the start
            // also suppresses the newline before the next entry.
            if (builder.length() != 0)
                builder.append("\n");
            builder.append(el.outerHtml());
        }
        return builder.toString();
    }

    public Element removeElement(int index) {
        return elements.remove(index);
    }

    public void insertElement(int index, Element element) {
        elements.add(index, element);
    }

    @Override
    public void clear() {
        elements.clear();
    }

    /**
     * Returns copy() instead of super.clone(), so the clone gets its own backing list.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public boolean containsAll(Collection c) {
        return elements.containsAll(c);
    }

    /**
     * Equality and the hash code come from the backing list, so this compares equal to any List
     * holding the same entries in the same order.
     */
    @Override
    public boolean equals(Object o) {
        return elements.equals(o);
    }

    @Override
    public Object get(int index) {
        return elementAt(index);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public int indexOf(Object o) {
        return elements.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Iterator<Element> iterator() {
        return elements.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return elements.lastIndexOf(o);
    }

    @Override
    public ListIterator<Element> listIterator() {
        return elements.listIterator();
    }

    @Override
    public ListIterator<Element> listIterator(int index) {
        return elements.listIterator(index);
    }

    @Override
    public Object remove(int index) {
        return removeElement(index);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }

    @Override
    public boolean removeAll(Collection c) {
        return elements.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection c) {
        return elements.retainAll(c);
    }

    @Override
    public Object set(int index, Object element) {
        return replaceElement(index, (Element) element);
    }

    @Override
    public int size() {
        return elements.size();
    }

    /**
     * Returns a view backed by the list, so changes to the view change this Elements.
     */
    @Override
    public List<Element> subList(int fromIndex, int toIndex) {
        return elements.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return elements.toArray();
    }

    @Override
    public Object[] toArray(Object[] array) {
        return elements.toArray(array);
    }

    @Override
    public String toString() {
        return outerHtml();
    }
}
