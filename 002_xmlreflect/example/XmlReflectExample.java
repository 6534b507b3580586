/*
 * Builds two Person objects that name each other as friend, writes the first to XML with
 * XMLReflect and reads it back. It then prints whether the restored friend's friend is the
 * restored object itself, that is, whether the cycle came back as a single object.
 */
import de.zenvarix.xmlreflect.XMLReflect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes two objects that refer to each other as XML and restores them.
 */
public class XmlReflectExample {

    static class Person {
        String ID;
        String name;
        Person friend;
        List hobbies = new ArrayList();
        Map scores = new HashMap();

        public String toString() {
            return name + " (" + ID + ")";
        }
    }

    public static void main(String[] args) {
        Person anna = new Person();
        anna.ID = "p1";
        anna.name = "Anna";
        anna.hobbies.add("chess");
        // Boxed, since the raw Map holds objects only.
        anna.scores.put("chess", Integer.valueOf(1820));
        Person ben = new Person();
        ben.ID = "p2";
        ben.name = "Ben";
        anna.friend = ben;
        // ben.friend closes the cycle back to anna.
        ben.friend = anna;

        XMLReflect xmlReflect = new XMLReflect();
        // this file's classes are loaded by the source launcher's own class loader
        xmlReflect.setClassLoader(XmlReflectExample.class.getClassLoader());
        String xml = xmlReflect.toString(anna);
        System.out.println(xml);

        // The second argument true also restores the ID fields; with false they stay null.
        Person restored = (Person) xmlReflect.reflectXML(xml, true);
        System.out.println("restored:        " + restored + ", hobbies " + restored.hobbies + ", scores " + restored.scores);
        System.out.println("friend:          " + restored.friend);
        System.out.println("friend's friend: " + restored.friend.friend
                + (restored.friend.friend == restored ? ", the restored object itself" : ", another object"));
    }
}
