/*
 * JUnit tests for XMLReflect that write object graphs to XML and read them back. They check links,
 * null and default handling, ID restoring, singletons, tolerant and strict parsing, class
 * restriction, and the static helpers convertValue and getClassForStoredName. The nested classes
 * are the data: Node covers most field kinds, Base and Sub cover a field holding a subclass, and
 * Pair is a class without a no-argument constructor.
 */
package de.zenvarix.xmlreflect;

import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

public class XMLReflectTest extends TestCase {

    static class Base {
        int size;
    }

    static class Sub extends Base {
        String extra;
    }

    static class Node {
        String ID;
        String label = "default";
        Integer amount;
        Node next;
        List list;
        Map map;
        int[] numbers;
        String[] names;
        byte flag;
        Class type;
        Base base;

        static Node withID(String id) {
            Node node = new Node();
            node.ID = id;
            return node;
        }
    }

    static class Config {
        String value;
    }

    static class Numbered {
        int ID;
    }

    static class Pair {
        int left;
        int right;

        Pair(int left, int right) {
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Stored form of XMLReflectTest$Node: the '$' of the nested class name becomes '_._', and
     * getClassForStoredName maps it back.
     */
    private static final String NODE = "de.zenvarix.xmlreflect.XMLReflectTest_._Node";

    public void testRoundTrip() {
        Node a = Node.withID("a");
        Node b = Node.withID("b");
        a.next = b;
        // a and b point at each other, so writing a reaches a again through b.next.
        b.next = a;
        a.list = new ArrayList(Arrays.asList(new Object[]{"x", Integer.valueOf(2)}));
        a.map = new LinkedHashMap();
        a.map.put("k", b);
        a.map.put("a", "one");
        b.map = new HashMap();
        b.map.put("s", "x");
        b.map.put(Integer.valueOf(1), "i");
        a.numbers = new int[]{3, 4};
        a.names = new String[]{"x", null};
        a.flag = 7;
        a.type = String.class;
        a.label = null;
        Sub sub = new Sub();
        sub.size = 5;
        sub.extra = "e";
        a.base = sub;

        XMLReflect xmlReflect = new XMLReflect();
        String xml = xmlReflect.toString(a);
        // The root tag is the stored class name, with the ID as an attribute.
        assertTrue(xml, xml.indexOf("<" + NODE + " ID=\"a\">") >= 0);
        // b.next leads back to a, which was already written, so a link tag with targetID a stands
        // in its place.
        assertTrue(xml, xml.indexOf("<de.zenvarix.xmlreflect.Link targetID=\"a\"") >= 0);
        // A null field is written as a tag marked isNull="true".
        assertTrue(xml, xml.indexOf("<label isNull=\"true\"") >= 0);
        // The base field is declared Base but holds a Sub, so the tag names the actual class in a
        // type attribute.
        assertTrue(xml, xml.indexOf("<base type=\"de.zenvarix.xmlreflect.XMLReflectTest_._Sub\">") >= 0);

        Node restored = (Node) xmlReflect.reflectXML(xml, true);
        assertNotSame(a, restored);
        assertEquals("a", restored.ID);
        // The cycle comes back as one object: following next twice returns the restored root
        // itself.
        assertSame(restored, restored.next.next);
        assertEquals(a.list, restored.list);
        assertSame(restored.next, restored.map.get("k"));
        // The key order of the LinkedHashMap is kept: k before a.
        assertEquals(Arrays.asList(a.map.keySet().toArray()), Arrays.asList(restored.map.keySet().toArray()));
        assertEquals(b.map, restored.next.map);
        assertTrue(Arrays.equals(a.numbers, restored.numbers));
        assertTrue(Arrays.equals(a.names, restored.names));
        assertEquals(7, restored.flag);
        assertSame(String.class, restored.type);
        assertNull(restored.label);
        assertEquals(5, restored.base.size);
        assertEquals("e", ((Sub) restored.base).extra);
    }

    public void testDefaultValuesAreLeftOutUnlessStored() {
        XMLReflect xmlReflect = new XMLReflect();
        Node node = Node.withID("n");
        // label still holds its initializer value 'default', so by default its tag is left out.
        assertTrue(xmlReflect.toString(node).indexOf("<label>") < 0);
        xmlReflect.setStoringDefaultValues(true);
        assertTrue(xmlReflect.toString(node).indexOf("<label>default</label>") >= 0);
        // without a no-argument constructor there are no defaults to leave out
        String pair = new XMLReflect().toString(new Pair(1, 2));
        assertTrue(pair, pair.indexOf("<left>1</left>") >= 0 && pair.indexOf("<right>2</right>") >= 0);
    }

    public void testIDsAreRestoredOnlyWhenAsked() {
        XMLReflect xmlReflect = new XMLReflect();
        String xml = xmlReflect.toString(Node.withID("n"));
        // With false the ID field stays at its default null; with true it is set from the ID
        // attribute.
        assertNull(((Node) xmlReflect.reflectXML(xml, false)).ID);
        assertEquals("n", ((Node) xmlReflect.reflectXML(xml, true)).ID);
        Numbered numbered = new Numbered();
        numbered.ID = 5;
        assertEquals(5, ((Numbered) xmlReflect.reflectXML(xmlReflect.toString(numbered), true)).ID);
    }

    public void testSingletonIsReused() {
        XMLReflect xmlReflect = new XMLReflect();
        Config written = new Config();
        written.value = "v";
        String xml = xmlReflect.toString(written);
        Config singleton = new Config();
        XMLReflect.addToSingletons(Config.class, singleton);
        // The XML was written before the singleton existed, yet reading returns the registered
        // instance and fills in its value.
        assertSame(singleton, xmlReflect.reflectXML(xml, false));
        assertEquals("v", singleton.value);
    }

    public void testBadNumberIsDiscardedWhenTolerantAndThrownWhenNot() {
        String xml = "<" + NODE + "><label>kept</label><amount>abc</amount></" + NODE + ">";
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Captures the output of the XMLReflect logger; the finally block removes the appender so
        // it stays out of later tests.
        Logger.getLogger(XMLReflect.class).addAppender(appender);
        try {
            Node node = (Node) new XMLReflect().reflectXML(xml, false);
            // Tolerant by default: 'abc' cannot become an Integer, so amount stays null, a warning
            // names the value, and the other field is still read.
            assertNull(node.amount);
            assertEquals("kept", node.label);
            assertTrue(log.toString(), log.toString().indexOf("Value 'abc'") >= 0);
        } finally {
            Logger.getLogger(XMLReflect.class).removeAppender(appender);
        }

        XMLReflect strict = new XMLReflect();
        strict.setTolerant(false);
        try {
            strict.reflectXML(xml, false);
            fail();
        } catch (ObjectNotReflectableException e) {
            // The NumberFormatException is wrapped twice before it reaches the caller.
            assertTrue(e.getCause().getCause() instanceof NumberFormatException);
        }
    }

    public void testUnknownClassIsNotReflectable() {
        try {
            new XMLReflect().reflectXML("<no.such.Clazz />", false);
            fail();
        } catch (ObjectNotReflectableException e) {
            // The tag name is taken as a class name; an unknown one fails with
            // ClassNotFoundException as the cause.
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    public void testOnlyAllowedClassesAreRestored() {
        XMLReflect xmlReflect = new XMLReflect();
        Config config = new Config();
        config.value = "v";
        String xml = xmlReflect.toString(config);
        String node = xmlReflect.toString(Node.withID("n"));
        // Both strings are written before the restriction is set; only reading them back is
        // checked.
        xmlReflect.setAllowedClasses(new Class[]{Config.class});
        assertEquals("v", ((Config) xmlReflect.reflectXML(xml, false)).value);
        try {
            xmlReflect.reflectXML(node, false);
            fail();
        } catch (ObjectNotReflectableException e) {
            // The message holds the binary class name with '$', not the stored '_._' form.
            assertTrue(e.getMessage(), e.getMessage().indexOf("XMLReflectTest$Node") >= 0);
        }
    }

    public void testConvertValue() throws Exception {
        assertEquals(Integer.valueOf(42), XMLReflect.convertValue("42", Integer.TYPE));
        // 20 digits exceed the long range (9223372036854775807), so only a BigInteger can hold
        // this value.
        assertEquals(new BigInteger("12345678901234567890"),
                XMLReflect.convertValue("12345678901234567890", BigInteger.class));
        try {
            XMLReflect.convertValue("x", Object.class);
            fail();
        } catch (RuntimeException e) {
            // Object has no constructor taking a String, and the error message says so.
            assertTrue(e.getMessage(), e.getMessage().indexOf("missing constructor") >= 0);
        }
    }

    public void testGetClassForStoredName() {
        ClassLoader loader = getClass().getClassLoader();
        assertSame(Node.class, XMLReflect.getClassForStoredName(NODE, loader));
        // Primitive names map to the TYPE constants, which Class.forName alone would not load.
        assertSame(Integer.TYPE, XMLReflect.getClassForStoredName("int", loader));
        assertSame(Boolean.TYPE, XMLReflect.getClassForStoredName("boolean", loader));
    }
}
