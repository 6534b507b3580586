package de.zenvarix.xmlreflect.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A {@link Map} that compares its keys by identity, so it can contain two
 * equal keys with the same hashcode.
 */
public class SameHashMap extends AbstractMap implements Map, Cloneable, Serializable {

    private transient Element[] table;
    
    private transient int size = 0;
    /** counts the number of clears, to avoid ConcurrentModifications       **/
    private transient int clearCount = 0;

    private int threshold;

    private float loadFactor;
    private transient Element header = new Element(0, null, null, null);

    /**
     * Constructs a new, empty SameHashMap with a default capacity and load
     * factor.
     */
    public SameHashMap() {
        this(11, 0.75f);
    }

    /**
     * Constructs a new SameHashMap with a default load factor.
     *
     * @param initialCapacity
     *            The initial number of buckets
     */
    public SameHashMap(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    /**
     * Constructs a new SameHashMap with the provided map and a default load
     * factor. The default load factor is 0.75. The threshold of the map is set
     * to the size of the provided map times 2 and the default load factor.
     *
     * @param map
     *            The initial map who's elements are put in this map
     */
    public SameHashMap(Map map) {
        // Twice the source size, but at least 11, so putAll needs few rehashes. For example, 20
        // entries give 40 buckets and a threshold of 30.
        this(Math.max(2 * map.size(), 11), 0.75f);
        this.putAll(map);
    }

    /**
     * Constructs a new SameHashMap with a specified capacity and load factor.
     *
     * @param initialCapacity
     *            The initial number of buckets
     * @param loadFactor
     *            The load factor of the SameHashMap
     * @exception IllegalArgumentException
     *                when the capacity is less than zero or if the loadFactor
     *                is less or equal to zero.
     */
    public SameHashMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Initial Capacity: " + initialCapacity);
        }
        if (loadFactor <= 0) {
            throw new IllegalArgumentException("Illegal Load factor: " + loadFactor);
        }
        // A zero capacity would make every index computation divide by zero. With capacity 1 the
        // threshold is (int) 0.75 = 0, so the first put already grows the table.
        if (initialCapacity == 0) {
            initialCapacity = 1;
        }
        this.loadFactor = loadFactor;
        table = new Element[initialCapacity];
        threshold = (int) (initialCapacity * loadFactor);
    }

    /**
     * Clones the SameHashMap. The elements are not copied.
     *
     * @return The clone of the SameHashMap
     */
    public Object clone() {
        // Goes through the copy constructor, so new Element objects are built while keys and
        // values are shared. The load factor is always reset to 0.75.
        return new SameHashMap(this);
    }

    /**
     * Returns the size of the SameHashMap.
     *
     * @return The size
     */
    public synchronized int size() {
        return size;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    /**
     * Values are compared with equals(), unlike keys, by scanning every bucket.
     */
    public synchronized boolean containsValue(Object value) {
        Element tab[] = table;
        if (value != null) {
            for (int i = tab.length - 1; i >= 0; i--) {
                for (Element elem = tab[i]; elem != null; elem = elem.nextKey) {
                    if (value.equals(elem.getValue())) {
                        return true;
                    }
                }
            }
        } else {
            for (int i = tab.length - 1; i >= 0; i--) {
                for (Element elem = tab[i]; elem != null; elem = elem.nextKey) {
                    if (elem.getValue() == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the SameHashMap contains a certain key.
     *
     * @param key
     *            The searched key
     * @return True when the key is in the SameHashMap, false if it is not in
     *         the SameHashMap.
     */
    public synchronized boolean containsKey(Object key) {
        Element tab[] = table;
        if (key != null) {
            int hash = key.hashCode();
            // Masking off the sign bit keeps the index non-negative for negative hash codes.
            int index = (hash & 0x7FFFFFFF) % tab.length;
            for (Element elem = tab[index]; elem != null; elem = elem.nextKey) {
                // Keys are matched by identity, not equals(), so two equal but distinct keys with
                // the same hashCode() get separate entries in the same bucket.
                if (key == elem.key) {
                    return true;
                }
            }
        } else {
            // A null key is always stored with hash 0 and so always lands in bucket 0.
            for (Element elem = tab[0]; elem != null; elem = elem.nextKey) {
                if (elem.key == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets an object from the SameHashMap.
     *
     * @param key
     *            The key from which the attached value is to be returned
     * @return The object attached to the key or null if there is no value has
     *         been attached to the key
     */
    public synchronized Object get(Object key) {
        Element[] tab = table;
        if (key != null) {
            int hash = key.hashCode();
            int index = (hash & 0x7FFFFFFF) % tab.length;
            for (Element elem = tab[index]; elem != null; elem = elem.nextKey) {
                if (key == elem.key) {
                    return elem.getValue();
                }
            }
        } else {
            for (Element elem = tab[0]; elem != null; elem = elem.nextKey) {
                if (elem.key == null) {
                    return elem.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Puts an object onto the SameHashMap with the provided key. If the
     * SameHashMap already contains the key, the value object of the key is
     * replaced.
     *
     * @param key
     *            The key on which the value is put
     * @param value
     *            The value object
     * @return The old object, attached on the provided key. Null if there was
     *         no object attached before the operation.
     */
    public synchronized Object put(Object key, Object value) {
        Element[] tab = table;
        int hash = 0, index = 0;
        if (key != null) {
            hash = key.hashCode();
            index = (hash & 0x7FFFFFFF) % tab.length;
            for (Element elem = tab[index]; elem != null; elem = elem.nextKey) {
                if (key == elem.key) {
                    Object old = elem.getValue();
                    elem.setValue(value);
                    return old;
                }
            }
        } else {
            for (Element elem = tab[0]; elem != null; elem = elem.nextKey) {
                if (elem.key == null) {
                    Object old = elem.getValue();
                    elem.setValue(value);
                    return old;
                }
            }
        }


        // The growth check runs only after the lookup failed, so replacing a value never resizes.
        // With 11 buckets and load factor 0.75 the threshold is 8, so the table grows when a 9th
        // key is added.
        if (size >= threshold) {
            // Need a larger table.
            rehash();
            tab = table;
            // And recompute the index.
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // The new element goes to the head of its bucket chain. Subclasses can supply the element
        // type by overriding this createElement.
        Element e = createElement(hash, key, value, tab[index]);
        tab[index] = e;

        // Appends before header, that is at the tail of the insertion list.
        addElementToList(e);

        size++;

        return null;
    }

    /**
     * Removes the entries holding the provided value through the iterator of
     * the entry set.
     *
     * @param value
     *            The value that should be removed
     */
    public synchronized void removeValue(Object value) {
        for (Iterator iter = entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object entryValue = entry.getValue();
            if ((value == null && entryValue == null) || (value != null && value.equals(entryValue))) {
                iter.remove();
            }
        }
    }

    /**
     * Removes on object from the SameHashMap.
     *
     * @param key
     *            The key from which the object should be removed.
     * @return The removed object, null if there was no value attached to the
     *         provided key, or the attached value was null.
     */
    public synchronized Object remove(Object key) {
        Element[] tab = table;
        Element prev = null;
        if (key != null) {
            int hash = key.hashCode();
            int index = (hash & 0x7FFFFFFF) % tab.length;

            for (Element e = tab[index]; e != null; e = e.nextKey) {
                if (key == e.key) {
                    if (prev != null) {
                        prev.nextKey = e.nextKey;
                    } else {
                        tab[index] = e.nextKey;
                    }
                    // The bucket chain and the insertion list are separate, so the element has to
                    // be unlinked from both. Its own list links stay intact, which the iterator
                    // relies on.
                    removeElementFromList(e);
                    size--;
                    return e.getValue();
                }
                prev = e;
            }
        } else {
            for (Element e = tab[0]; e != null; e = e.nextKey) {
                if (e.key == null) {
                    if (prev != null) {
                        prev.nextKey = e.nextKey;
                    } else {
                        tab[0] = e.nextKey;
                    }
                    removeElementFromList(e);
                    size--;
                    return e.getValue();
                }
                prev = e;
            }
        }
        return null;
    }

    /**
     * Puts all elements from the provided map into the SameHashMap.
     *
     * @param map
     *            The map, who's elements are added.
     */
    public synchronized void putAll(Map map) {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Clears the elements in the SameHashMap
     */
    public synchronized void clear() {
        Element tab[] = table;
        // Lets live iterators detect that the whole list was dropped underneath them.
        clearCount++;
        for (int i = tab.length - 1; i >= 0; i--) {
            tab[i] = null;
        }
        // A header linked to itself is the empty list. header is a sentinel that is never placed
        // in a bucket.
        header.nextElem = header;
        header.prevElem = header;
        size = 0;
    }

    private transient Set keySet = null;

    /**
     * Gets a set that contains only the keys of the SameHashMap. The iterator
     * instance is SameHashMapIterator. It is not thread save!
     *
     * @return The collection of keys
     */
    public synchronized Set keySet() {
        // Views are created once and cached. They read and write through to this map.
        if (keySet == null) {
            keySet = new KeySet(this);
        }
        return keySet;
    }

    private transient Collection valuesCollection = null;

    /**
     * Gets a collection that contains only the values of the SameHashMap. The
     * iterator instance is SameHashMapIterator. It is not thread save!
     *
     * @return The collection of values
     */
    public synchronized Collection values() {
        if (valuesCollection == null) {
            valuesCollection = new ValuesCollection(this);
        }
        return valuesCollection;
    }

    private transient Set entrySet = null;

    /**
     * Gets a set that contains only entries of the SameHashMap. The iterator
     * instance is SameHashMapIterator. It is not thread save!
     *
     * @return The set of entries
     */
    public synchronized Set entrySet() {
        if (entrySet == null) {
            entrySet = new EntrySet(this);
        }
        return entrySet;
    }

    private static class KeySet extends AbstractSet {

        private final SameHashMap map;

        private KeySet(SameHashMap map) {
            this.map = map;
        }

        public Iterator iterator() {
            return map.new SameHashMapIterator(SameHashMapIterator.KEYS);
        }

        public int size() {
            return map.size();
        }

        public boolean contains(Object o) {
            return map.containsKey(o);
        }

        public boolean remove(Object o) {
            // a key mapped to null is removed as well, so the answer can't come from the old value
            boolean found = map.containsKey(o);
            map.remove(o);
            return found;
        }

        public void clear() {
            map.clear();
        }
    }

    private static class ValuesCollection extends AbstractCollection {

        private final SameHashMap map;

        private ValuesCollection(SameHashMap map) {
            this.map = map;
        }

        public Iterator iterator() {
            return map.new SameHashMapIterator(SameHashMapIterator.VALUES);
        }

        public int size() {
            return map.size();
        }

        public boolean contains(Object obj) {
            return map.containsValue(obj);
        }

        public void clear() {
            map.clear();
        }
    }

    private static class EntrySet extends AbstractSet {

        private final SameHashMap map;

        private EntrySet(SameHashMap map) {
            this.map = map;
        }

        public Iterator iterator() {
            return map.new SameHashMapIterator(SameHashMapIterator.ENTRIES);
        }

        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            return map.contains((Map.Entry) o);
        }

        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            return map.remove((Map.Entry) o);
        }

        public int size() {
            return map.size();
        }

        public void clear() {
            map.clear();
        }
    }

    /**
     * Walks the doubly linked list starting at header, so entries come back in insertion order.
     * Removals during iteration do not throw; entries unlinked meanwhile are skipped, and a
     * clear() ends the iteration. remove() removes the entry last returned by next().
     */
    private class SameHashMapIterator extends EmptyIterator {
        private static final int KEYS = 0;
        private static final int VALUES = 1;
        private static final int ENTRIES = 2;
        private int expectedClearCount = clearCount;
        private Element head = header;
        private int type;
        private Element current = null;
        private Element lastReturned = null;
        private boolean fetched = false;

        public SameHashMapIterator(int type) {
            synchronized (SameHashMap.this) {
                this.type = type;
                // The first element is fetched eagerly. On an empty map this is header itself, so
                // hasNext() returns false at once.
                current = head.nextElem;
                fetched = true;
            }
        }

        public synchronized boolean hasNext() {
            synchronized (SameHashMap.this) {
                if (!fetched) {
                    // After clear() the old elements still link to each other and to header, so
                    // following them would return stale entries; jumping to head ends the
                    // iteration instead.
                    if (expectedClearCount != clearCount) {
                        current = head;
                    } else {
                        if (current != head) { // iterate to the next element
                            do {
                                current = current.nextElem;
                            } while (!(current == head || current.prevElem.nextElem == current));
                        }
                    }
                    fetched = true;
                }
                return (current != head); // there is another element after current
            }
        }

        public synchronized Object next() {
            if (!fetched) {
                hasNext();
            }
            if (current == head) {
                throw new NoSuchElementException();
            }
            // Marks current as consumed, so the next hasNext() advances before answering.
            fetched = false; // next has to fetch a new element
            lastReturned = current;
            if (type == KEYS) {
                return current.key;
            } else {
                if (type == VALUES) {
                    return current.getValue();
                } else {
                    return current;
                }
            }
        }

        /** The removed element keeps its list links, so hasNext() goes on past it. */
        public void remove() {
            SameHashMap.this.remove(lastReturned.key);
        }
    }

    /**
     * This local class represents an element of the Hashtable. It's a linked
     * list that organizes the elements in the same hash bucket position.
     */
    static class Element implements Map.Entry {

        /**
         * A fresh element links to itself, so it is in no list until addElementToList relinks it.
         * The header is built this way.
         */
        public Element(int hash, Object key, Object value, Element nextKey) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.nextKey = nextKey;
            this.nextElem = this;
            this.prevElem = this;
        }

        public Element(int hash, Object key, Object value, Element nextKey, Element nextElem, Element prevElem) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.nextKey = nextKey;
            this.nextElem = nextElem;
            this.prevElem = prevElem;
        }

        /**
         * Copies the rest of the bucket chain recursively. The copy links only to itself and so is
         * not part of any insertion list.
         */
        protected Object clone() {
            return new Element(hash, key, value, (nextKey == null ? null : (Element) nextKey.clone()));
        }

        /** Gets the key at the element */
        public Object getKey() {
            return key;
        }

        /** Gets the value at the element */
        public Object getValue() {
            return value;
        }

        /** Sets the value at the element */
        public Object setValue(Object value) {
            Object oldValue = this.value;
            this.value = value;
            return oldValue;
        }

        /** Two elements are equal when the keys are identical and the values are equal */
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) o;
            // The key is compared by identity, matching the map's lookup rule, while the value is
            // compared with equals().
            return (key == entry.getKey()) && valEquals(value, entry.getValue());
        }

        /** Gets the hashcode of the element */
        public int hashCode() {
            // hash holds the key's hashCode(), or 0 for a null key.
            return hash ^ (value == null ? 0 : value.hashCode());
        }

        /** Gets a String that represents the element */
        public String toString() {
            return (key + "=" + value);
        }
        /* The hashcode of the element */
        int hash;
        /* The key of the element */
        Object key;
        /* The value of the element */
        private Object value;
        /* Next element in the chain of elements in a bucket */
        Element nextKey;

        /* all elements are also kept in a doubly linked list */
        Element nextElem;
        Element prevElem;
    }

    /**
     * Creates an hashtable Element. This method should be overwritten by self
     * defined Hashtables.
     *
     * @param hash
     *            The hashcode of the new element
     * @param key
     *            The key of the new element
     * @param value
     *            The value attached to the key
     * @param nextKey
     *            The pointer to next element in the bucket
     * @return The new created element
     */
    protected Element createElement(int hash, Object key, Object value, Element nextKey) {
        return new Element(hash, key, value, nextKey);
    }

    protected Element createElement(int hash, Object key, Object value, Element nextKey,
                                    Element nextElem, Element prevElem) {
        return new Element(hash, key, value, nextKey, nextElem, prevElem);
    }

    /**
     * Rehashes the content of the table into a bigger table. This method is
     * called automatically when the size exceeds the threshold.
     */
    private final void rehash() {
        int oldCapacity = table.length;
        Element[] oldMap = table;

        // Capacity grows as 2n+1, for example 11 to 23, with the threshold becoming (int)(23 *
        // 0.75) = 17.
        int newCapacity = oldCapacity * 2 + 1;
        Element[] newMap = new Element[newCapacity];

        threshold = (int) (newCapacity * loadFactor);
        table = newMap;

        // Only the bucket chains are rebuilt, and their order within a bucket is reversed. The
        // insertion list is left untouched, so iteration order survives a resize.
        for (int i = oldCapacity; i-- > 0;) {
            for (Element old = oldMap[i]; old != null;) {
                Element e = old;
                old = old.nextKey;

                // Reuses the stored hash, so key.hashCode() is not called again.
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.nextKey = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * Finds an entry by the key's bucket and then requires the same key identity and an equal
     * value.
     */
    private synchronized final boolean contains(Map.Entry entry) {
        Object key = entry.getKey();
        Element tab[] = table;
        int hash = key == null ? 0 : key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;

        for (Element e = tab[index]; e != null; e = e.nextKey) {
            // The stored hash is compared first as a cheap filter before equals().
            if (e.hash == hash && e.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    private synchronized final boolean remove(Map.Entry entry) {
        Object key = entry.getKey();
        Element prev = null;
        Element tab[] = table;
        int hash = key == null ? 0 : key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;

        for (Element e = tab[index]; e != null; e = e.nextKey) {
            if (e.hash == hash && e.equals(entry)) {
                if (prev != null) {
                    prev.nextKey = e.nextKey;
                } else {
                    tab[index] = e.nextKey;
                }
                removeElementFromList(e);
                size--;
                return true;
            }
            prev = e;
        }
        return false;
    }

    private static final boolean valEquals(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /* list helper methods */
    /**
     * adds an hashtable element to the list
     *
     * @param elem
     *            The new element
     */
    private final void addElementToList(Element elem) {
        // The tail of the list is header.prevElem, so appending costs constant time.
        Element head = header;
        elem.nextElem = head;
        elem.prevElem = head.prevElem;
        head.prevElem.nextElem = elem;
        head.prevElem = elem;
    }

    /**
     * Neighbours are relinked but elem keeps its pointers on purpose, so an iterator standing on
     * elem can still move forward.
     */
    private final void removeElementFromList(Element elem) {
        (elem.prevElem).nextElem = elem.nextElem;
        (elem.nextElem).prevElem = elem.prevElem;
    }

    /*
     * serializing methodes ...
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {

        // Write out threshold and load factor
        out.defaultWriteObject();

        // Write out number of buckets
        out.writeInt(table.length);

        // Write out size (number of Mappings)
        out.writeInt(size);

        // Write out keys and values (alternating)
        for (int index = table.length - 1; index >= 0; index--) {
            // Pairs are written bucket by bucket from the last bucket down, not in insertion
            // order.
            for (Element elem = table[index]; elem != null; elem = elem.nextKey) {
                out.writeObject(elem.key);
                out.writeObject(elem.getValue());
            }
        }
    }

    /**
     * Transient fields are not initialised on deserialization, so header would be null and size,
     * clearCount and the cached views 0 or null. header has to be rebuilt before put() links
     * elements to it.
     */
    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Read in the threshold and loadfactor
        in.defaultReadObject();

        // Create the header of the element list
        header = new Element(0, null, null, null);

        // Read the original length of the array and number of elements
        int origlength = in.readInt();
        // Keeps the writer's bucket count. threshold and loadFactor were restored by
        // defaultReadObject and match it.
        table = new Element[origlength];
        // This local shadows the field. The field starts at 0 and is counted up again by put().
        int size = in.readInt();

        // Read the element in the table
        for (int i = 0; i < size; i++) {
            Object key = in.readObject();
            Object value = in.readObject();
            // Rebuilding through put() recreates the insertion list, whose order is now the
            // writer's bucket scan order.
            put(key, value);
        }
    }

    public int capacity() {
        return table.length;
    }

    public float loadFactor() {
        return loadFactor;
    }
}
