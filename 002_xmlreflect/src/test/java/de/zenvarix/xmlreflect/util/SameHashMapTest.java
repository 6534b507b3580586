/*
 * Checks SameHashMap: keys matched by identity, iteration in insertion order across growth,
 * removeValue, removal through an iterator, clear during iteration, and clone and serialization.
 */
package de.zenvarix.xmlreflect.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import junit.framework.TestCase;

public class SameHashMapTest extends TestCase {

    public void testKeysAreComparedByIdentity() {
        // new String gives two distinct objects with equal text, so the map holds two entries.
        String first = new String("key");
        String second = new String("key");
        SameHashMap map = new SameHashMap();
        map.put(first, "1");
        map.put(second, "2");
        assertEquals(2, map.size());
        assertEquals("1", map.get(first));
        assertEquals("2", map.get(second));
        // The literal is a third object, so neither get nor containsKey finds an entry for it.
        assertNull(map.get("key"));
        assertFalse(map.containsKey(new String("key")));
    }

    public void testIterationFollowsInsertionOrderAcrossResize() {
        SameHashMap map = new SameHashMap();
        List inserted = new ArrayList();
        for (int i = 0; i < 40; i++) {
            // 17 and 40 share no factor, so i*17%40 visits each of 0..39 once, in shuffled order:
            // 0, 17, 34, 11, 28, and so on.
            String key = String.valueOf(i * 17 % 40);
            inserted.add(key);
            map.put(key, Integer.valueOf(i));
        }
        assertTrue(map.capacity() > 11);
        assertEquals(inserted, new ArrayList(map.keySet()));
    }

    public void testRemoveValueRemovesMatchingEntriesAndIterationGoesOn() {
        SameHashMap map = new SameHashMap();
        map.put("a", "x");
        map.put("b", "y");
        map.put("c", "x");
        map.put("d", "z");
        // Removes every entry whose value is x: a and c.
        map.removeValue("x");
        assertEquals(2, map.size());
        // String literals are interned, so "a" here is the very key put above; null means the
        // entry is gone.
        assertNull(map.get("a"));
        assertEquals("[b, d]", new ArrayList(map.keySet()).toString());

        List seen = new ArrayList();
        for (Iterator it = map.values().iterator(); it.hasNext();) {
            Object value = it.next();
            seen.add(value);
            if ("y".equals(value)) {
                // Removing the current entry through the iterator lets iteration go on to z.
                it.remove();
            }
        }
        assertEquals("[y, z]", seen.toString());
        assertEquals("{d=z}", map.toString());
    }

    public void testClearEndsIteration() {
        SameHashMap map = new SameHashMap();
        map.put("a", "1");
        map.put("b", "2");
        Iterator it = map.keySet().iterator();
        assertEquals("a", it.next());
        map.clear();
        assertFalse(it.hasNext());
    }

    public void testCloneAndSerializedCopyHoldTheSameEntries() throws Exception {
        SameHashMap map = new SameHashMap();
        for (int i = 0; i < 20; i++) {
            map.put("k" + i, Integer.valueOf(i));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(map);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Compared through TreeMap, which orders and matches keys by content; the deserialized
        // keys are new objects that an identity lookup would miss.
        assertEquals(new TreeMap(map), new TreeMap((SameHashMap) map.clone()));
        assertEquals(new TreeMap(map), new TreeMap((SameHashMap) copy));
    }
}
