/*
 * An Iterator with no elements: hasNext is always false, next always throws, and remove throws
 * because no element was ever returned.
 */
package de.zenvarix.xmlreflect.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class EmptyIterator implements Iterator {

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new IllegalStateException();
    }
}
