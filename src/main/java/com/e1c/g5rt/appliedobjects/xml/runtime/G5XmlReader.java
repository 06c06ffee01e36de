/*
 * Wraps a Woodstox StAX stream reader as a forward-only XML reader. The options given at
 * construction choose CDATA coalescing and entity replacement, and also control whitespace-node
 * skipping and value trimming. Callers move the cursor with next, skip or nextTo, then query the
 * current event for its name, prefix, namespace, value, node kind, attributes and namespace
 * declarations. Most public calls run through doWithExceptionHandling, which turns StAX errors
 * into G5XmlReaderException with line and column where known. Attribute, namespace-declaration and
 * typed-content queries require the cursor to sit on a start element.
 */
package com.e1c.g5rt.appliedobjects.xml.runtime;

import static com.e1c.g5rt.appliedobjects.xml.runtime.IMessagesList.MESSAGES;

import com.ctc.wstx.exc.WstxLazyException;
import com.ctc.wstx.exc.WstxUnexpectedCharException;
import com.ctc.wstx.sr.AttributeCollector;
import com.ctc.wstx.sr.BasicStreamReader;
import com.ctc.wstx.stax.WstxInputFactory;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.xml.common.XmlNodeKind;
import com.e1c.g5rt.appliedobjects.xml.common.XmlReaderType;
import com.e1c.g5rt.appliedobjects.xml.runtime.exceptions.G5XmlReaderException;
import com.e1c.g5rt.appliedobjects.xml.runtime.exceptions.G5XmlReaderIllegalStateException;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.ri.typed.ValueDecoderFactory;
import org.codehaus.stax2.typed.TypedXMLStreamException;

public final class G5XmlReader
		implements IG5TypeHolder {

	/**
	 * The single cursor every query reads, so each result reflects the event reached by the latest
	 * next, skip or nextTo.
	 */
	private final XMLStreamReader2 reader;
	/**
	 * Kept only for the whitespace flags read by next and getValue; the CDATA and entity flags are
	 * already applied to the parser factory.
	 */
	private final G5XmlReaderOptions settings;

	/**
	 * Like a Supplier but allowed to throw XMLStreamException, so reader calls can be passed as
	 * lambdas to doWithExceptionHandling.
	 */
	@FunctionalInterface
	private interface IReadAction<T> {
		T doAction() throws XMLStreamException;
	}

	public G5XmlReader(InputStream stream, G5XmlReaderOptions settings, @Nullable String encoding) {
		G5Preconditions.checkArgumentsNotNull(stream, settings);
		// A fresh factory is built from the options for each reader; with a null encoding the
		// parser detects it from the document itself.
		reader = doWithExceptionHandling(() -> {
			if (encoding != null) {
				return (XMLStreamReader2) createFactoryForSettings(settings).createXMLStreamReader(stream, encoding);
			} else {
				return (XMLStreamReader2) createFactoryForSettings(settings).createXMLStreamReader(stream);
			}
		});
		this.settings = settings;
	}

	/**
	 * Returns false once the input has no more events or END_DOCUMENT is reached, so a loop on
	 * next stops cleanly at the end.
	 */
	public boolean next() throws G5XmlReaderException {
		return doWithExceptionHandling(() -> {
			if (!reader.hasNext()) {
				return Boolean.FALSE;
			}
			int type = reader.next();
			if (type == XMLStreamConstants.END_DOCUMENT) {
				return Boolean.FALSE;
			}
			XmlNodeKind nodeType = getNodeTypeInternal();
			// Event types getNodeTypeInternal does not map yield null and are rejected here.
			if (nodeType == null) {
				throw new IllegalStateException();
			}
			if (settings.isIgnoreWhitespaceNodes() && nodeType == XmlNodeKind.Whitespace) {
				// With skipping on, whitespace such as the newline and indent between two tags is
				// passed over and the following node is returned.
				return next();
			}
			return Boolean.TRUE;
		});
	}

	/**
	 * On a start element, consumes the whole subtree through its matching end element and then
	 * advances once more, landing on whatever follows the element; on any other event it acts like
	 * next.
	 */
	public boolean skip() throws G5XmlReaderException {
		return doWithExceptionHandling(() -> {
			if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
				// Counts open elements: for <a><b/></a> positioned on a, b start makes 2, b end 1,
				// a end 0, and the cursor then moves past a.
				int depth = 1;
				while (reader.hasNext()) {
					int type = reader.next();
					if (type == XMLStreamConstants.END_ELEMENT && --depth == 0) {
						return next();
					} else if (type == XMLStreamConstants.START_ELEMENT) {
						depth++;
					}
				}
			} else {
				return next();
			}
			// Input ran out before the matching end element.
			return Boolean.FALSE;
		});
	}

	/**
	 * Checks the current node first, then advances until getName, which gives prefix:local for
	 * elements, equals name; end elements match as well, and false means the input ran out.
	 */
	public boolean nextTo(String name) {
		G5Preconditions.checkArgumentNotNull(name);
		while (!getName().equals(name)) {
			if (!next()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the current node before advancing, so a reader already on the wanted element returns
	 * true without moving.
	 */
	public boolean nextTo(String namespaceURI, String localName) {
		G5Preconditions.checkArgumentNotNull(namespaceURI);
		G5Preconditions.checkArgumentNotNull(localName);
		do {
			if (getLocalName().equals(localName) && getNamespaceURI().equals(namespaceURI)) {
				return true;
			}
		} while (next());
		return false;
	}

	/**
	 * Typed reads go through Stax2 typed access on the element text; text that cannot be parsed
	 * raises TypedXMLStreamException, reported with the offending value.
	 */
	public boolean readContentAsBoolean() throws G5XmlReaderException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			return reader.getElementAsBoolean();
		});
	}

	public BigDecimal readContentAsDecimal() throws G5XmlReaderException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			return reader.getElementAsDecimal();
		});
	}

	/**
	 * The decoder keeps the parsed UUID in its own field, read back after getElementAs returns.
	 */
	public UUID readContentAsUUID() throws G5XmlReaderException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			UUIDDecoder decoder = new UUIDDecoder();
			reader.getElementAs(decoder);
			return decoder.value;
		});
	}

	public int getAttributeCount() throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			return reader.getAttributeCount();
		});
	}

	/**
	 * Reads the current element's namespace-declaration count from the attribute collector through
	 * the reflected NS_COUNT_FIELD.
	 */
	public int getNamespaceDeclarationCount() {
		try {
			return (int) NS_COUNT_FIELD.get(getAttributeCollector());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A valid index runs from 0 to getNamespaceDeclarationCount minus one; a null prefix is
	 * returned as an empty string.
	 */
	public String getNamespaceDeclarationPrefix(int index) {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			checkNsIndexWithException(index);
			return Strings.nullToEmpty(
					getAttributeCollector().getNsPrefix(index));
		});
	}

	public String getNamespaceDeclaration(int index) {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			checkNsIndexWithException(index);
			return getAttributeCollector().getNsURI(index);
		});
	}

	/**
	 * The cast holds because the reader always comes from a WstxInputFactory.
	 */
	private AttributeCollector getAttributeCollector() {
		return ((BasicStreamReader) reader).getAttributeCollector();
	}

	public String getAttributeLocalName(int index) throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			checkAttributeIndexWithException(index);
			return reader.getAttributeLocalName(index);
		});
	}

	/**
	 * Gives prefix:local for prefixed attributes and the bare local name otherwise.
	 */
	public String getAttributeName(int index) throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			checkAttributeIndexWithException(index);
			return getQNamePresentation(reader.getAttributeName(index));
		});
	}

	public String getAttributeNamespaceURI(int index) throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			checkAttributeIndexWithException(index);
			return Strings.nullToEmpty(reader.getAttributeNamespace(index));
		});
	}

	public String getAttributePrefix(int index) throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			checkAttributeIndexWithException(index);
			return reader.getAttributePrefix(index);
		});
	}

	public String getAttributeValue(int index) throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			checkAttributeIndexWithException(index);
			return reader.getAttributeValue(index);
		});
	}

	/**
	 * Resolves a name like x:id by looking up prefix x in the namespace context in scope, then
	 * searches by namespace and local name; returns null for a trailing colon or an unbound
	 * prefix.
	 */
	public String getAttributeValue(String fullName) throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			int pos = fullName.indexOf(':');
			if (pos == fullName.length() - 1) { // invalid attr name like name:
				return null;
			}
			// Position 0 or -1 means no prefix: ":id" gives local name id through substring(1),
			// and "id" gives id through substring(0).
			boolean emptyPrefix = pos == 0 || pos == -1;
			String prefix = emptyPrefix ? null : fullName.substring(0, pos);
			String localName = fullName.substring(pos + 1);
			String namespaceURI = emptyPrefix ? null : reader.getNamespaceContext().getNamespaceURI(prefix);
			if (!emptyPrefix && namespaceURI == null) { // prefix not found in namespaces
				return null;
			}
			return getAttributeValue(namespaceURI, localName);
		});
	}

	/**
	 * Per StAX, a null namespace is not compared, so an unprefixed lookup matches the local name
	 * in any namespace; a missing attribute gives null.
	 */
	public String getAttributeValue(String namespaceURI, String localName) throws G5XmlReaderIllegalStateException {
		return doWithExceptionHandling(() -> {
			checkWithExceptionIsElementStartNode();
			return reader.getAttributeValue(namespaceURI, localName);
		});
	}

	/**
	 * Builds a display name by node kind: prefix:local for elements, the DOCTYPE root name, a
	 * processing instruction target, or an entity name; other kinds give an empty string.
	 */
	public String getName() {
		return doWithExceptionHandling(() -> {
			if (isElementNode()) {
				return getQNamePresentation(reader.getName());
			} else if (is(XMLStreamConstants.DTD)) {
				return getQNamePresentation(getDTDRootQName());
			} else if (is(XMLStreamConstants.PROCESSING_INSTRUCTION)) {
				return Strings.nullToEmpty(reader.getPITarget());
			} else if (is(XMLStreamConstants.ENTITY_REFERENCE)) {
				return reader.getLocalName();
			} else {
				return "";
			}
		});
	}

	public String getLocalName() {
		return doWithExceptionHandling(() -> {
			if (isOr(XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT,
					XMLStreamConstants.ENTITY_REFERENCE)) {
				return reader.getLocalName();
			} else if (is(XMLStreamConstants.DTD)) {
				return getDTDRootQName().getLocalPart();
			} else if (is(XMLStreamConstants.PROCESSING_INSTRUCTION)) {
				return Strings.nullToEmpty(reader.getPITarget());
			} else {
				return "";
			}
		});
	}

	/**
	 * With trimming on, only the ends are stripped: "  42\n" becomes "42", and inner spaces stay.
	 */
	public String getValue() {
		return doWithExceptionHandling(() -> {
			if (!settings.isIgnoreWhitespacesInValues()) {
				return getValueInternal();
			} else {
				return trimWhitespaces(getValueInternal());
			}
		});
	}

	/**
	 * Elements and entity references report false here.
	 */
	public boolean hasValue() {
		return isOr(XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.COMMENT,
				XMLStreamConstants.DTD, XMLStreamConstants.PROCESSING_INSTRUCTION);
	}

	public boolean hasName() {
		return doWithExceptionHandling(() -> isOr(XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT,
				XMLStreamConstants.ENTITY_REFERENCE, XMLStreamConstants.PROCESSING_INSTRUCTION,
				XMLStreamConstants.DTD));
	}

	public XmlNodeKind getNodeType() {
		return doWithExceptionHandling(this::getNodeTypeInternal);
	}

	/**
	 * Empty both for non-element nodes and for unprefixed elements.
	 */
	public String getPrefix() {
		return doWithExceptionHandling(() -> {
			if (!isElementNode()) {
				return "";
			}
			return Strings.nullToEmpty(reader.getPrefix());
		});
	}

	public String getNamespaceURI() {
		return doWithExceptionHandling(() -> {
			if (!isElementNode()) {
				return "";
			}
			return Strings.nullToEmpty(reader.getNamespaceURI());
		});
	}

	public boolean isStandalone() {
		return doWithExceptionHandling(reader::isStandalone);
	}

	public String getVersion() {
		return doWithExceptionHandling(reader::getVersion);
	}

	/**
	 * True only for a start element written in the self-closing <x/> form.
	 */
	public boolean isEmptyElement() {
		return doWithExceptionHandling(reader::isEmptyElement);
	}

	@Override
	public IG5Type getG5Type() {
		return XmlReaderType.INSTANCE;
	}

	/**
	 * A QName prefix is never null, so ("x","a") gives "x:a" and ("","a") gives "a".
	 */
	private static String getQNamePresentation(QName qname) {
		String prefix = qname.getPrefix();
		return prefix.isEmpty() ? qname.getLocalPart() : prefix + ':' + qname.getLocalPart();
	}

	/**
	 * Processing instructions keep their text in PI data, not in getText; events without text
	 * return an empty string instead of calling getText, which StAX forbids for them.
	 */
	private String getValueInternal() {
		if (is(XMLStreamConstants.PROCESSING_INSTRUCTION)) {
			return Strings.nullToEmpty(reader.getPIData());
		} else if (!reader.hasText()) { // current event carries no text
			return "";
		}
		return reader.getText();
	}

	/**
	 * Trims by Guava's Unicode whitespace definition rather than only ASCII spaces.
	 */
	private static String trimWhitespaces(String value) {
		return CharMatcher.whitespace().trimFrom(value);
	}

	private XmlNodeKind getNodeTypeInternal() {
		switch (reader.getEventType()) {
			case XMLStreamConstants.START_ELEMENT:
				return XmlNodeKind.StartElement;
			case XMLStreamConstants.END_ELEMENT:
				return XmlNodeKind.EndElement;
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				return XmlNodeKind.ProcessingInstruction;
			case XMLStreamConstants.CHARACTERS:
				// Character data made only of whitespace is reported as Whitespace, which next
				// skips when that option is on.
				if (reader.isWhiteSpace()) {
					return XmlNodeKind.Whitespace;
				} else {
					return XmlNodeKind.Text;
				}
			case XMLStreamConstants.COMMENT:
				return XmlNodeKind.Comment;
			case XMLStreamConstants.SPACE:
				return XmlNodeKind.Whitespace;
			case XMLStreamConstants.ENTITY_REFERENCE:
				return XmlNodeKind.EntityReference;
			case XMLStreamConstants.DTD:
				return XmlNodeKind.DocumentTypeDefinition;
			case XMLStreamConstants.CDATA:
				return XmlNodeKind.CDATASection;
			default:
				return null;
		}
	}

	private void checkWithExceptionIsElementStartNode() throws G5XmlReaderIllegalStateException {
		if (!is(XMLStreamConstants.START_ELEMENT)) {
			throw new G5XmlReaderIllegalStateException(
					MESSAGES.xml_read_method_invocation_not_on_element_node_error());
		}
	}

	/**
	 * Throws IndexOutOfBoundsException: with 2 attributes, index 2 is rejected and 0 and 1 are
	 * allowed.
	 */
	private void checkAttributeIndexWithException(int index) throws G5XmlReaderIllegalStateException {
		int count = reader.getAttributeCount();
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(MESSAGES.xml_read_attr_index_out_of_bounds(index, count));
		}
	}

	private void checkNsIndexWithException(int index) throws G5XmlReaderIllegalStateException {
		int count = getNamespaceDeclarationCount();
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(MESSAGES.xml_read_ns_index_out_of_bounds(index, count));
		}
	}

	private boolean isElementNode() {
		return isOr(XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT);
	}

	private boolean is(int state) {
		return reader.getEventType() == state;
	}

	/**
	 * True when the current event matches any of the given states; an empty list gives false.
	 */
	private boolean isOr(int... states) {
		return !not(states);
	}

	private boolean not(int... states) {
		int type = reader.getEventType();
		for (int state : states) {
			if (type == state) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the DOCTYPE root name the same way getAttributeValue splits attribute names, but with
	 * an empty-string prefix and no namespace lookup; "root:" becomes an empty name.
	 */
	private QName getDTDRootQName() {
		try {
			String fullName = reader.getDTDInfo().getDTDRootName();
			int pos = fullName.indexOf(':');
			if (pos == fullName.length() - 1) { // invalid name like name:
				return new QName(XMLConstants.NULL_NS_URI, "", "");
			}
			boolean emptyPrefix = pos == 0 || pos == -1;
			String prefix = emptyPrefix ? "" : fullName.substring(0, pos);
			String localName = fullName.substring(pos + 1);
			return new QName(XMLConstants.NULL_NS_URI, localName, prefix);
		} catch (XMLStreamException e) {
			throw getWrappedException(e);
		}
	}

	private static XMLInputFactory createFactoryForSettings(G5XmlReaderOptions settings) {
		WstxInputFactory factory = new WstxInputFactory();
		// CDATA as text turns on coalescing and turns off CDATA reporting, so CDATA merges into
		// adjacent text and surfaces as Text rather than CDATASection.
		if (settings.isCDATAasText()) {
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			factory.setProperty(XMLInputFactory2.P_REPORT_CDATA, Boolean.FALSE);
		} else {
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
			factory.setProperty(XMLInputFactory2.P_REPORT_CDATA, Boolean.TRUE);
		}
		// Replacement needs DTD support to read internal entity declarations; with it off,
		// references reach the caller as EntityReference nodes.
		if (settings.isReplaceEntityReferences()) {
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
			factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
			// external entities stay disabled so documents cannot pull in local files or remote resources
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		} else {
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		}
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		factory.getConfig().doSupportNamespaces(true);
		return factory;
	}

	/**
	 * WstxLazyException is unchecked and holds the parse error as its cause; unwrapping it gives
	 * lazy and eager errors the same message format. Other exceptions, such as the index checks'
	 * IndexOutOfBoundsException, pass through unchanged.
	 */
	private static <T> T doWithExceptionHandling(IReadAction<T> action) {
		try {
			return action.doAction();
		} catch (XMLStreamException e) {
			throw getWrappedException(e);
		} catch (WstxLazyException e) {
			throw getWrappedException((XMLStreamException) e.getCause());
		}
	}

	/**
	 * Chooses the message by cause: unexpected character with position, typed-conversion failure
	 * with the lexical value, a located error when both line and column are known, else a generic
	 * error; a missing location sets both to -1.
	 */
	private static G5XmlReaderException getWrappedException(XMLStreamException e) {
		Location loc = e.getLocation();
		int line = loc != null ? loc.getLineNumber() : -1;
		int col = loc != null ? loc.getColumnNumber() : -1;
		if (e instanceof WstxUnexpectedCharException) {
			char ch = ((WstxUnexpectedCharException) e).getChar();
			return new G5XmlReaderException(MESSAGES.xml_read_unexpected_char__0__at__1_2(ch, line, col), e);
		} else if (e instanceof TypedXMLStreamException) {
			return new G5XmlReaderException(MESSAGES.xml_read_value__0__cannot_be_casted_to_required_type(
					((TypedXMLStreamException) e).getLexical()), e);
		} else if (line != -1 && col != -1) {
			return new G5XmlReaderException(MESSAGES.xml_read_error_at(line, col) + ": "
					+ e.getLocalizedMessage(), e);
		} else {
			return new G5XmlReaderException(MESSAGES.xml_read_error() + ": " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Reflective handle to the collector's private namespace-count field, opened once when the
	 * class loads; if the field is absent, class initialization fails.
	 */
	private static final Field NS_COUNT_FIELD;

	static {
		try {
			NS_COUNT_FIELD = AttributeCollector.class.getDeclaredField("mNsCount");
			NS_COUNT_FIELD.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stax2 decoder for UUID text; a malformed string becomes the library's invalid-value
	 * exception, so it is reported like other typed failures.
	 */
	private static final class UUIDDecoder extends ValueDecoderFactory.DecoderBase {

		private UUID value;

		@Override
		public String getType() {
			return "uuid";
		}

		@Override
		public void decode(String lexical) throws IllegalArgumentException {
			try {
				value = UUID.fromString(lexical);
			} catch (IllegalArgumentException ex) {
				throw constructInvalidValue(lexical);
			}
		}

		@Override
		public void decode(char[] lexical, int start, int end) throws IllegalArgumentException {
			// The end index is exclusive: start 3 and end 39 copy 36 characters, the length of a
			// canonical UUID.
			decode(new String(lexical, start, end - start));
		}

	}

}
