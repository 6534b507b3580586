/*
 * Tests that SAXHandlerStack sends each SAX element event to the handler chosen by the level above
 * it. A fixed change-log XML string is parsed by an XMLReader made by JDOM's SAXBuilder, and the
 * stack is registered as the reader's content, error and entity handler. Four anonymous
 * DefaultHandlers, one per nesting depth, each append a plus or minus marker with their depth
 * number to one shared buffer. In startElement, each handler calls setHandlerForNextElements to
 * pick the handler for the children of the current element. The root handler is installed before
 * parsing, and the finished marker string must equal one exact expected sequence.
 */
package de.zenvarix.xmlreflect.test;

import de.zenvarix.xmlreflect.util.SAXHandlerStack;

import java.io.StringReader;

import junit.framework.TestCase;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JUnit 3 style test case: the runner finds the test by its "test" name prefix and reports a
 * failed assertEquals as a test failure.
 */
public class SAXHandlerStackTest extends TestCase {

	/**
	 * Builds the handler chain from the deepest level up, because each anonymous handler must name
	 * the next handler as an already-declared final local. It then wires the stack into a parser,
	 * parses the string and compares the recorded event trace. Any SAX or parser exception is let
	 * through, so it fails the test instead of being swallowed.
	 */
	public void testStack() throws Exception {
		// One root "changes" element whose children are all "change" elements, with a newline
		// between them. Their children are key, newValue and oldValue elements. Point values nest
		// java.awt.Point with x and/or y children; some have only one of the two, and some are the
		// empty <java.awt.Point />. Other values are self-closing elements with an object
		// attribute or plain text such as strings, integers and class names. Text and newlines
		// produce no markers, because the handlers do not override characters, which is a no-op in
		// DefaultHandler.
		String xml = "<changes>" +
				"<change number=\"808177\" timestamp=\"1095767706897\" object=\"server#136139\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">entry</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>220</x><y>125</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>317</x><y>179</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808178\" timestamp=\"1095767706897\" object=\"server#95097\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">entry</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>149</x><y>430</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>158</x><y>191</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808179\" timestamp=\"1095767706897\" object=\"server#95108\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">entry</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>732</x><y>454</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>567</x><y>181</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808180\" timestamp=\"1095767706897\" object=\"server#95114\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">entry</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>773</x><y>518</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>700</x><y>291</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808181\" timestamp=\"1095767706897\" object=\"server#95105\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">line</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>393</x><y>494</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>59</x><y>225</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808182\" timestamp=\"1095767706897\" object=\"server#95105\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">textPanel</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><y>24</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>68</x><y>25</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808183\" timestamp=\"1095767706897\" object=\"server#136067\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">exitGrab</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>1223566264</x></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>1229808949</x></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808184\" timestamp=\"1095767706897\" object=\"server#136067\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">line</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>342</x><y>619</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>370</x><y>-3</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808185\" timestamp=\"1095767706897\" object=\"server#136067\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">textPanel</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>6</x><y>19</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><y>642</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808186\" timestamp=\"1095767706897\" object=\"server#136068\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">textPanel</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>112</x><y>190</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>28</x></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808187\" timestamp=\"1095767706897\" object=\"server#208\" field=\"subStats\" type=\"8\">" +
				"<oldValue object=\"server#179\" />" +
				"</change>\n" +
				"<change number=\"808188\" timestamp=\"1095767706897\" object=\"server#208\" field=\"subStats\" type=\"4\">" +
				"<newValue object=\"server#179\" />" +
				"</change>\n" +
				"<change number=\"808189\" timestamp=\"1095767706897\" object=\"server#32096\" field=\"attrs\" type=\"8\">" +
				"<key type=\"java.lang.String\">bestueckungskostenProKabelschuh</key>" +
				"<oldValue object=\"server#51466\" />" +
				"</change>\n" +
				"<change number=\"808190\" timestamp=\"1095767706897\" object=\"server#32096\" field=\"attrs\" type=\"4\">" +
				"<key type=\"java.lang.String\">bestueckungszeitProKabelschuh</key>" +
				"<newValue object=\"server#51466\" />" +
				"</change>\n" +
				"<change number=\"808191\" timestamp=\"1095767706897\" object=\"server#51466\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">bestueckungszeitProKabelschuh</newValue>" +
				"<oldValue type=\"java.lang.String\">bestueckungskostenProKabelschuh</oldValue>" +
				"</change>\n" +
				"<change number=\"808192\" timestamp=\"1095767706897\" object=\"server#32096\" field=\"attrs\" type=\"8\">" +
				"<key type=\"java.lang.String\">faedelkostenProSteckverbindung</key>" +
				"<oldValue object=\"server#51489\" />" +
				"</change>\n" +
				"<change number=\"808193\" timestamp=\"1095767706897\" object=\"server#32096\" field=\"attrs\" type=\"4\">" +
				"<key type=\"java.lang.String\">faedelzeitProSteckverbindung</key>" +
				"<newValue object=\"server#51489\" />" +
				"</change>\n" +
				"<change number=\"808194\" timestamp=\"1095767706897\" object=\"server#51489\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">faedelzeitProSteckverbindung</newValue>" +
				"<oldValue type=\"java.lang.String\">faedelkostenProSteckverbindung</oldValue>" +
				"</change>\n" +
				"<change number=\"808195\" timestamp=\"1095767706897\" object=\"server#32096\" field=\"attrs\" type=\"8\">" +
				"<key type=\"java.lang.String\">kabelschuhBestueckungskosten</key>" +
				"<oldValue object=\"server#87311\" />" +
				"</change>\n" +
				"<change number=\"808196\" timestamp=\"1095767706897\" object=\"server#32096\" field=\"attrs\" type=\"4\">" +
				"<key type=\"java.lang.String\">kabelschuhBestueckungszeit</key>" +
				"<newValue object=\"server#87311\" />" +
				"</change>\n" +
				"<change number=\"808197\" timestamp=\"1095767706897\" object=\"server#87311\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">kabelschuhBestueckungszeit</newValue>" +
				"<oldValue type=\"java.lang.String\">kabelschuhBestueckungskosten</oldValue>" +
				"</change>\n" +
				"<change number=\"808198\" timestamp=\"1095767706907\" object=\"server#32096\" field=\"attrs\" type=\"8\">" +
				"<key type=\"java.lang.String\">schraubbefestigungsMontagekosten</key>" +
				"<oldValue object=\"server#88170\" />" +
				"</change>\n" +
				"<change number=\"808199\" timestamp=\"1095767706907\" object=\"server#32096\" field=\"attrs\" type=\"4\">" +
				"<key type=\"java.lang.String\">schraubbefestigungsMontagezeit</key>" +
				"<newValue object=\"server#88170\" />" +
				"</change>\n" +
				"<change number=\"808200\" timestamp=\"1095767706907\" object=\"server#88170\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">schraubbefestigungsMontagezeit</newValue>" +
				"<oldValue type=\"java.lang.String\">schraubbefestigungsMontagekosten</oldValue>" +
				"</change>\n" +
				"<change number=\"808202\" timestamp=\"1095767706917\" object=\"server#32096\" field=\"attrs\" type=\"8\">" +
				"<key type=\"java.lang.String\">steckbefestigungsMontagekosten</key>" +
				"<oldValue object=\"server#88193\" />" +
				"</change>\n" +
				"<change number=\"808203\" timestamp=\"1095767706917\" object=\"server#32096\" field=\"attrs\" type=\"4\">" +
				"<key type=\"java.lang.String\">steckbefestigungsMontagezeit</key>" +
				"<newValue object=\"server#88193\" />" +
				"</change>\n" +
				"<change number=\"808204\" timestamp=\"1095767706917\" object=\"server#88193\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">steckbefestigungsMontagezeit</newValue>" +
				"<oldValue type=\"java.lang.String\">steckbefestigungsMontagekosten</oldValue>" +
				"</change>\n" +
				"<change number=\"808205\" timestamp=\"1095767706917\" object=\"server#32096\" field=\"attrs\" type=\"8\">" +
				"<key type=\"java.lang.String\">verlegeKostenfaktor</key>" +
				"<oldValue object=\"server#51462\" />" +
				"</change>\n" +
				"<change number=\"808208\" timestamp=\"1095767707838\" object=\"server#61046\" field=\"points\" type=\"12\">" +
				"<key type=\"java.lang.String\">entry</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>39</x><y>647</y></java.awt.Point></newValue>" +
				"<oldValue type=\"java.awt.Point\"><java.awt.Point><x>39</x><y>644</y></java.awt.Point></oldValue>" +
				"</change>\n" +
				"<change number=\"808209\" timestamp=\"1095767706917\" object=\"server#138881\" type=\"1\">" +
				"<newValue type=\"java.lang.Class\">de.uni_paderborn.fujaba.asg.ASGUnparseInformation</newValue>" +
				"</change>\n" +
				"<change number=\"808210\" timestamp=\"1095767706917\" object=\"server#88148\" field=\"unparseInformations\" type=\"4\">" +
				"<key object=\"server#32095\" />" +
				"<newValue object=\"server#138881\" />" +
				"</change>\n" +
				"<change number=\"808211\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"aSGElement\" type=\"12\">" +
				"<newValue object=\"server#88148\" />" +
				"</change>\n" +
				"<change number=\"808212\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">entry</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><y>486</y></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808213\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">attrType</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>133</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808214\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">colon</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>121</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808215\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">initialValuePanel</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>312</x><y>332</y></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808216\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">nameUpdate</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>16</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808217\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">umlVisibility</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point /></newValue>" +
				"</change>\n" +
				"<change number=\"808218\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">equal</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point /></newValue>" +
				"</change>\n" +
				"<change number=\"808219\" timestamp=\"1095767706917\" object=\"server#138881\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">initialValue</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>16</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808220\" timestamp=\"1095767706917\" object=\"server#138882\" type=\"1\">" +
				"<newValue type=\"java.lang.Class\">de.uni_paderborn.fujaba.asg.ASGUnparseInformation</newValue>" +
				"</change>\n" +
				"<change number=\"808221\" timestamp=\"1095767706917\" object=\"server#87551\" field=\"unparseInformations\" type=\"4\">" +
				"<key object=\"server#32095\" />" +
				"<newValue object=\"server#138882\" />" +
				"</change>\n" +
				"<change number=\"808222\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"aSGElement\" type=\"12\">" +
				"<newValue object=\"server#87551\" />" +
				"</change>\n" +
				"<change number=\"808223\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">entry</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><y>270</y></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808224\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">attrType</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>156</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808225\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">colon</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>144</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808226\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">initialValuePanel</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>192</x><y>361</y></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808227\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">nameUpdate</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>16</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808228\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">umlVisibility</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point /></newValue>" +
				"</change>\n" +
				"<change number=\"808229\" timestamp=\"1095767706927\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">equal</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point /></newValue>" +
				"</change>\n" +
				"<change number=\"808230\" timestamp=\"1095767706937\" object=\"server#138882\" field=\"points\" type=\"4\">" +
				"<key type=\"java.lang.String\">initialValue</key>" +
				"<newValue type=\"java.awt.Point\"><java.awt.Point><x>16</x></java.awt.Point></newValue>" +
				"</change>\n" +
				"<change number=\"808231\" timestamp=\"1095767706937\" object=\"server#138883\" type=\"1\">" +
				"<newValue type=\"java.lang.Class\">de.uni_paderborn.fujaba.uml.UMLAttr</newValue>" +
				"</change>\n" +
				"<change number=\"808232\" timestamp=\"1095767706937\" object=\"server#138883\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">steckKostenfaktor</newValue>" +
				"</change>\n" +
				"<change number=\"808233\" timestamp=\"1095767706937\" object=\"server#138883\" field=\"initialValue\" type=\"12\">" +
				"<newValue type=\"java.lang.String\"></newValue>" +
				"</change>\n" +
				"<change number=\"808234\" timestamp=\"1095767706937\" object=\"server#138883\" field=\"visibility\" type=\"12\">" +
				"<newValue type=\"java.lang.Integer\">1</newValue>" +
				"<oldValue type=\"java.lang.Integer\">0</oldValue>" +
				"</change>\n" +
				"<change number=\"808235\" timestamp=\"1095767706937\" object=\"server#138883\" field=\"umlVisibility\" type=\"12\">" +
				"<newValue type=\"java.lang.Integer\">1</newValue>" +
				"<oldValue type=\"java.lang.Integer\">-1</oldValue>" +
				"</change>\n" +
				"<change number=\"808236\" timestamp=\"1095767706937\" object=\"server#63\" field=\"revAttrType\" type=\"4\">" +
				"<newValue object=\"server#138883\" />" +
				"</change>\n" +
				"<change number=\"808237\" timestamp=\"1095767706937\" object=\"server#138883\" field=\"attrType\" type=\"12\">" +
				"<newValue object=\"server#63\" />" +
				"</change>\n" +
				"<change number=\"808238\" timestamp=\"1095767706947\" object=\"server#32096\" field=\"attrs\" type=\"8\">" +
				"<key type=\"java.lang.String\">steckKostenfaktor</key>" +
				"<oldValue object=\"server#88148\" />" +
				"</change>\n" +
				"<change number=\"808243\" timestamp=\"1095767706947\" object=\"server#138884\" type=\"1\">" +
				"<newValue type=\"java.lang.Class\">de.uni_paderborn.fujaba.uml.UMLAttr</newValue>" +
				"</change>\n" +
				"<change number=\"808244\" timestamp=\"1095767706947\" object=\"server#138884\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">steckZeitfaktor</newValue>" +
				"</change>\n" +
				"<change number=\"808245\" timestamp=\"1095767706947\" object=\"server#138884\" field=\"initialValue\" type=\"12\">" +
				"<newValue type=\"java.lang.String\"></newValue>" +
				"</change>\n" +
				"<change number=\"808246\" timestamp=\"1095767706947\" object=\"server#138884\" field=\"visibility\" type=\"12\">" +
				"<newValue type=\"java.lang.Integer\">1</newValue>" +
				"<oldValue type=\"java.lang.Integer\">0</oldValue>" +
				"</change>\n" +
				"<change number=\"808247\" timestamp=\"1095767706947\" object=\"server#138884\" field=\"umlVisibility\" type=\"12\">" +
				"<newValue type=\"java.lang.Integer\">1</newValue>" +
				"<oldValue type=\"java.lang.Integer\">-1</oldValue>" +
				"</change>\n" +
				"<change number=\"808248\" timestamp=\"1095767706947\" object=\"server#63\" field=\"revAttrType\" type=\"4\">" +
				"<newValue object=\"server#138884\" />" +
				"</change>\n" +
				"<change number=\"808249\" timestamp=\"1095767706947\" object=\"server#138884\" field=\"attrType\" type=\"12\">" +
				"<newValue object=\"server#63\" />" +
				"</change>\n" +
				"<change number=\"808252\" timestamp=\"1095767706957\" object=\"server#32096\" field=\"attrs\" type=\"4\">" +
				"<key type=\"java.lang.String\">steckzeitFaktor</key>" +
				"<newValue object=\"server#88148\" />" +
				"</change>\n" +
				"<change number=\"808254\" timestamp=\"1095767707838\" object=\"server#88148\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">steckzeitFaktor</newValue>" +
				"<oldValue type=\"java.lang.String\">steckKostenfaktor</oldValue>" +
				"</change>\n" +
				"<change number=\"808255\" timestamp=\"1095767706957\" object=\"server#138885\" type=\"1\">" +
				"<newValue type=\"java.lang.Class\">de.uni_paderborn.fujaba.uml.UMLAttr</newValue>" +
				"</change>\n" +
				"<change number=\"808256\" timestamp=\"1095767706957\" object=\"server#138885\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">verlegezeitfaktor</newValue>" +
				"</change>\n" +
				"<change number=\"808257\" timestamp=\"1095767706957\" object=\"server#138885\" field=\"initialValue\" type=\"12\">" +
				"<newValue type=\"java.lang.String\"></newValue>" +
				"</change>\n" +
				"<change number=\"808258\" timestamp=\"1095767706957\" object=\"server#138885\" field=\"visibility\" type=\"12\">" +
				"<newValue type=\"java.lang.Integer\">1</newValue>" +
				"<oldValue type=\"java.lang.Integer\">0</oldValue>" +
				"</change>\n" +
				"<change number=\"808259\" timestamp=\"1095767706957\" object=\"server#138885\" field=\"umlVisibility\" type=\"12\">" +
				"<newValue type=\"java.lang.Integer\">1</newValue>" +
				"<oldValue type=\"java.lang.Integer\">-1</oldValue>" +
				"</change>\n" +
				"<change number=\"808260\" timestamp=\"1095767706957\" object=\"server#63\" field=\"revAttrType\" type=\"4\">" +
				"<newValue object=\"server#138885\" />" +
				"</change>\n" +
				"<change number=\"808261\" timestamp=\"1095767706957\" object=\"server#138885\" field=\"attrType\" type=\"12\">" +
				"<newValue object=\"server#63\" />" +
				"</change>\n" +
				"<change number=\"808264\" timestamp=\"1095767706957\" object=\"server#32096\" field=\"attrs\" type=\"4\">" +
				"<key type=\"java.lang.String\">verlegezeitFaktor</key>" +
				"<newValue object=\"server#51462\" />" +
				"</change>\n" +
				"<change number=\"808266\" timestamp=\"1095767707838\" object=\"server#51462\" field=\"name\" type=\"12\">" +
				"<newValue type=\"java.lang.String\">verlegezeitFaktor</newValue>" +
				"<oldValue type=\"java.lang.String\">verlegeKostenfaktor</oldValue>" +
				"</change>\n" +
				"</changes>";
		// Shared by all four handlers, so the markers land in the exact order the parser delivers
		// events. It is final so the anonymous classes can capture it.
		final StringBuffer result = new StringBuffer();

		// Final so the handlers below can call setHandlerForNextElements on it while the parse is
		// running.
		final SAXHandlerStack stack = new SAXHandlerStack();

		// Deepest level: records "+4"/"-4" for a value element and for every element nested inside
		// it. It never calls setHandlerForNextElements, so in the expected trace the
		// java.awt.Point, x and y inside a value element also appear as "+4"…"-4" pairs. For
		// example, a point with x and y reads "+4+4+4-4+4-4-4-4": the value element, then Point,
		// x, y, and the closing of Point and the value element.
		final DefaultHandler valueHandler = new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				result.append("+4");
			}

			public void endElement(String uri, String localName, String qName) throws SAXException {
				result.append("-4");
			}

		};

		// Handles the direct children of a change element. For key, newValue, oldValue or cause,
		// it hands the child's nested elements to valueHandler and also forwards the child's own
		// start and end events to valueHandler. That is why every such child appears as
		// "+3+4…-4-3" in the expected trace.
		final DefaultHandler changeChildHandler = new DefaultHandler() {
			// Starts as null and is set only by a matching child. It is never reset, so after the
			// first key/newValue/oldValue/cause child it stays valueHandler for every later child
			// of every change. This instance is reused for all change elements.
			private DefaultHandler subElementHandler;

			// The stack delivers this start event to this handler because changeHandler picked it
			// for the children of the change element. The element name alone decides whether value
			// handling begins.
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// '+3' means: ChildElement von "change" (z. B. "newValue")
				result.append("+3");
				// Matches on qName. Only these four names switch to valueHandler; any other child
				// gets just "+3" here, and its nested elements get whatever handler the stack was
				// last given.
				if("newValue".equals(qName) || "oldValue".equals(qName) || "key".equals(qName) || "cause".equals(qName)) {
					subElementHandler = valueHandler;
					// Registers valueHandler for the elements nested inside this child, such as
					// java.awt.Point and its x and y. Without this call they would not be recorded
					// as "+4" markers.
					stack.setHandlerForNextElements(subElementHandler);
					// The stack has already delivered this child's start to changeChildHandler,
					// not to valueHandler, so it is forwarded by hand. Without this call the
					// expected "+3+4" pair would lose its "+4", and the "-4" sent in endElement
					// would have no matching start.
					subElementHandler.startElement(uri, localName, qName, attributes);
				}
			}

			// In the expected trace, the end of a change child arrives here rather than at
			// valueHandler. The end therefore goes to the handler that received the matching
			// start, not to the one chosen for the children. So this method must send valueHandler
			// the "-4" before adding its own "-3".
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Null only before any matching child has been seen. It then skips forwarding, so
				// a non-value child seen first gives a bare "+3…-3".
				if(subElementHandler != null) {
					subElementHandler.endElement(uri, localName, qName);
				}
				// '-3' means: ChangeChildElement im Element "change" beendet.
				result.append("-3");
			}
		};

		// Handles the direct children of the root element. Each change element gets "+2", and its
		// children are passed to changeChildHandler.
		final DefaultHandler changeHandler = new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// '+2' means: +Element im Element "changes"
				result.append("+2");
				// Only elements named "change" get changeChildHandler for their children. Any
				// other element under the root would still log "+2" but would not switch the
				// handler for its nested elements.
				if("change".equals(qName)) {
					// Called again for every change element, so each change hands its own children
					// to the same changeChildHandler instance.
					stack.setHandlerForNextElements(changeChildHandler);
				}
			}

			// The newline after "-2" breaks the trace into one line per change, matching the
			// line-by-line layout of the expected string.
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// '-2' means: Element im Element "changes" beendet.
				result.append("-2\n");
			}
		};

		// Receives only the document element, because it is the handler installed before parsing.
		// It switches the stack to changeHandler for everything one level below the root.
		final DefaultHandler rootHandler = new DefaultHandler() {
			// The handler is switched before the marker is appended. Both happen inside this one
			// start event, so the order does not change the trace, which begins with "+1".
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				stack.setHandlerForNextElements(changeHandler);
				// '+1' means: +Element im Root-Element (=> changes)
				result.append("+1");
			}

			// The end of the root element arrives here last, after all change elements have
			// closed. That is why the expected string ends with "-1\n".
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// '-1' means: Element im Root-Element (=> changes) beendet.
				result.append("-1\n");
			}
		};

		// Gets a plain SAX XMLReader from JDOM's SAXBuilder through the subclass below, because
		// createParser is protected and not reachable from this package.
		XMLReader xmlReader = new MySAXBuilder().createParser();
		// All element callbacks reach the stack first, and it passes each one on to whichever
		// handler was selected for that nesting level.
		xmlReader.setContentHandler(stack);
		// Parser errors and warnings are also reported to the stack rather than to the reader's
		// default error handling.
		xmlReader.setErrorHandler(stack);
		// Entity lookups also go through the stack. The input string declares no DTD or external
		// entities, so this parse does not exercise them.
		xmlReader.setEntityResolver(stack);

		// Must come before parse: it selects the handler for the very first element, the root
		// "changes". Every deeper handler is set during the parse from inside the handlers
		// themselves.
		stack.setHandlerForNextElements(rootHandler);
		// Parsing is synchronous, so the buffer holds the complete trace once this call returns.
		xmlReader.parse(new InputSource(new StringReader(xml)));

		// Worked example: the first change has a key with text only, giving "+3+4-4-3". It then
		// has a newValue and an oldValue, each a point with x and y, giving "+3+4+4+4-4+4-4-4-4-3"
		// each. Wrapped in "+2"…"-2\n", that is the first change line. A point missing x or y
		// drops one "+4-4" pair. A self-closing value element or an empty Point still yields a
		// start and an end marker. A change that has no key omits the leading "+3+4-4-3".
		assertEquals("+1" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4-4-4-3-2\n" +
				"+2+3+4-4-3+3+4+4+4-4-4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"+2+3+4-4-3+3+4-4-3-2\n" +
				"-1\n", result.toString());
	}

	/**
	 * The only purpose of this subclass is to make JDOM's protected createParser callable from the
	 * enclosing test class. Members of a nested class are accessible throughout its top-level
	 * class.
	 */
	private static class MySAXBuilder extends SAXBuilder {
		/**
		 * Redeclared protected in this package, so testStack can call it through an instance of
		 * this private nested class.
		 */
		protected XMLReader createParser() throws JDOMException {
			// Delegates unchanged, so the reader is configured exactly as SAXBuilder would
			// configure it for its own builds.
			return super.createParser();
		}
	}
}
