/*
 * Passes every SAX callback to the handler on top of a stack, or to a shared no-op DefaultHandler
 * when the stack is empty or its top is null. startDocument and startElement push the handler
 * chosen through setHandlerForNextElements, then forward the event. endElement and endDocument
 * fetch the top handler first, pop, and then forward, so the closing event reaches the handler
 * that got the opening one. Popping also makes the popped handler the choice for later elements,
 * so the next element gets the same handler unless the choice is changed before its start event.
 */
package de.zenvarix.xmlreflect.util;

import java.util.Stack;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A stack of handlers to maintain the schema selection of nested
 * elements.
 * It is assumed that a child element uses the same
 * handler as it's parent, where an explizit handler is established.
 * This handler is then also used for all deeper lying elements until a
 * new handler is put on the stack.
 * <p>
 * <code>
 * <handler1>
 *	<child1> ...</child1>
 *	<!-- use handler1 -->
 *	<handler2>
 *		<child2> ...</child2>
 *		<!-- use handler2 -->
 *	</handler2>
 *	<child3>
 *		...
 *		<!-- use handler1 again -->
 *	</child3>
 * </handler1>
 * <code>
 *
 * @see DefaultHandler
 */
public class SAXHandlerStack extends DefaultHandler {
    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException{
	getCurrentHandler().characters(ch, start, length);
    }

    public void endDocument() throws org.xml.sax.SAXException {
	// The handler is taken before the pop so that the closing event goes to the handler that
	// received startDocument.
	DefaultHandler current = getCurrentHandler();
	pop();
	current.endDocument();
    }

    /**
     * Resets the choice for the next pushed element to the handler just removed.
     */
    private void pop() {
	DefaultHandler current = (DefaultHandler) handlerStack.pop();
	setHandlerForNextElements(current);
    }

    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws org.xml.sax.SAXException {
	DefaultHandler current = getCurrentHandler();
	pop();
	current.endElement(uri, localName, qName);
    }

    public void endPrefixMapping(java.lang.String prefix) throws org.xml.sax.SAXException{
	getCurrentHandler().endPrefixMapping(prefix);
    }

    /**
     * equals, hashCode and toString all defer to the current top handler, so their results change
     * as elements open and close.
     */
    public boolean equals(java.lang.Object obj){
	return getCurrentHandler().equals(obj);
    }

    public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
	getCurrentHandler().error(e);
    }

    public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
	getCurrentHandler().fatalError(e);
    }

    public int hashCode(){
	return getCurrentHandler().hashCode();
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException {
	getCurrentHandler().ignorableWhitespace(ch, start, length);
    }

    public void notationDecl(java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws org.xml.sax.SAXException {
	getCurrentHandler().notationDecl(name, publicId, systemId);
    }

    public void processingInstruction(java.lang.String target, java.lang.String data) throws org.xml.sax.SAXException {
	getCurrentHandler().processingInstruction(target, data);
    }

    /**
     * DefaultHandler.resolveEntity declares IOException, which this override cannot declare, so
     * the rethrow helper passes it on as is.
     */
    public org.xml.sax.InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId) throws org.xml.sax.SAXException{
	try {
	    return getCurrentHandler().resolveEntity(publicId, systemId);
	} catch (java.io.IOException e) {
	    // IOException is passed on undeclared
	    throw rethrow(e);
	}
    }

    public void setDocumentLocator(org.xml.sax.Locator locator){
	getCurrentHandler().setDocumentLocator(locator);
    }

    public void skippedEntity(java.lang.String name) throws org.xml.sax.SAXException {
	getCurrentHandler().skippedEntity(name);
    }

    public void startDocument() throws org.xml.sax.SAXException {
	push();
	getCurrentHandler().startDocument();
    }

    /**
     * May push null if no handler was chosen yet; getCurrentHandler then falls back to the no-op
     * handler.
     */
    private void push() {
	handlerStack.push(handlerForNextElements);
    }

    public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, org.xml.sax.Attributes attributes) throws org.xml.sax.SAXException {
	push();
	getCurrentHandler().startElement(uri, localName, qName, attributes);
    }

    public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws org.xml.sax.SAXException{
	getCurrentHandler().startPrefixMapping(prefix, uri);
    }

    public java.lang.String toString(){
	return getCurrentHandler().toString();
    }


    public void unparsedEntityDecl(java.lang.String name, java.lang.String publicId, java.lang.String systemId, java.lang.String notationName) throws org.xml.sax.SAXException {
	getCurrentHandler().unparsedEntityDecl(name, publicId, systemId, notationName);
    }

    public void warning(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
	getCurrentHandler().warning(e);
    }

    // ------------instance----------------

    private Stack handlerStack = new Stack();

    //no-op handler used when no handler is set, to avoid null checks
    private static final DefaultHandler defaultHandler = new DefaultHandler();

    /**
     * Read only by push, and written both by callers and by pop.
     */
    private DefaultHandler handlerForNextElements;
							     
    private DefaultHandler getCurrentHandler() {
	DefaultHandler current = 
	    handlerStack.isEmpty() ? 
	    null : (DefaultHandler) handlerStack.peek();

	// A null top, pushed when no handler was set, is treated like an empty stack.
	if(current == null) {
	    return defaultHandler;
	}
	return current;
    }

    public DefaultHandler getHandlerForNextElements() {
	return handlerForNextElements;
    }

    public void setHandlerForNextElements(DefaultHandler handlerForNextElements) {
	this.handlerForNextElements = handlerForNextElements;
    }

    /**
     * The unchecked cast to T is erased, so the throwable leaves unwrapped without a throws
     * clause, and the RuntimeException return type lets callers write "throw rethrow(e)" so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	throw (T) thrown;
    }

}
