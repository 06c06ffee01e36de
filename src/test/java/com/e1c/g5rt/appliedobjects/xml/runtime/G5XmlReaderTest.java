/*
 * Runs G5XmlReader over in-memory UTF-8 documents and checks node walking, the whitespace, CDATA
 * and entity options, skipping, moves to named nodes, typed content, attributes, namespace
 * declarations, the XML declaration and error reporting. Each test builds a reader with the
 * helpers, moves it with next, nextTo or skip, and then checks what the current node reports. The
 * expected messages fix the wording of the reader's texts, so changing a text also means changing
 * the test that asserts it.
 */
package com.e1c.g5rt.appliedobjects.xml.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appliedobjects.xml.common.XmlNodeKind;
import com.e1c.g5rt.appliedobjects.xml.runtime.exceptions.G5XmlReaderException;
import com.e1c.g5rt.appliedobjects.xml.runtime.exceptions.G5XmlReaderIllegalStateException;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class G5XmlReaderTest {

	private static G5XmlReader reader(String xml, G5XmlReaderOptions options) {
		return new G5XmlReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), options, null);
	}

	private static G5XmlReader reader(String xml) {
		return reader(xml, G5XmlReaderOptions.createDefault());
	}

	/** Reads the whole document and gives each node as kind:name:value. */
	private static List<String> nodes(String xml, G5XmlReaderOptions options) {
		G5XmlReader reader = reader(xml, options);
		List<String> nodes = new ArrayList<>();
		while (reader.next()) {
			nodes.add(reader.getNodeType() + ":" + reader.getName() + ":" + reader.getValue());
		}
		// Once the end is reached, next must keep returning false rather than throwing.
		assertFalse(reader.next());
		return nodes;
	}

	@Test
	void walksNodesSkippingWhitespaceUnlessAsked() {
		// The space between r and a is a whitespace-only node, which the default options drop.
		String xml = "<r> <a>t</a></r>";
		assertEquals(List.of("StartElement:r:", "StartElement:a:", "Text::t", "EndElement:a:", "EndElement:r:"),
				nodes(xml, G5XmlReaderOptions.createDefault()));
		// With whitespace nodes kept, the space is node 1, right after StartElement r.
		assertEquals("Whitespace:: ", nodes(xml, G5XmlReaderOptions.createDefault().setIgnoreWhitespaceNodes(false))
				.get(1));
	}

	@Test
	void readsCurrentNode() {
		G5XmlReader reader = reader("<!DOCTYPE h:doc><?target some data?><p:e xmlns:p=\"urn:p\"><x/>  a b \n</p:e>",
				G5XmlReaderOptions.createDefault().setIgnoreWhitespacesInValues(true));
		// Until the first next there is no current node, so the node type is null.
		assertNull(reader.getNodeType());
		reader.next();
		assertEquals(XmlNodeKind.DocumentTypeDefinition, reader.getNodeType());
		// A DOCTYPE's qualified name splits like an element's: with "h:doc" the local name is
		// "doc".
		assertEquals("h:doc", reader.getName());
		assertEquals("doc", reader.getLocalName());
		reader.next();
		assertEquals("target", reader.getName());
		assertEquals("some data", reader.getValue());
		reader.next();
		assertEquals("p:e", reader.getName());
		assertEquals("e", reader.getLocalName());
		assertEquals("p", reader.getPrefix());
		assertEquals("urn:p", reader.getNamespaceURI());
		assertTrue(reader.hasName());
		// A start element has a name but no value.
		assertFalse(reader.hasValue());
		assertFalse(reader.isEmptyElement());
		// The empty element x still yields an EndElement, so two more next calls are needed to
		// reach the text.
		reader.next();
		assertTrue(reader.isEmptyElement());
		reader.next();
		reader.next();
		assertEquals(XmlNodeKind.Text, reader.getNodeType());
		assertFalse(reader.hasName());
		assertTrue(reader.hasValue());
		// With ignoreWhitespacesInValues set, the text "  a b \n" is trimmed at both ends to "a
		// b", and the inner space stays.
		assertEquals("a b", reader.getValue());
	}

	@Test
	void skipsElementWithItsContent() {
		G5XmlReader reader = reader("<r><a><a>t</a><b/></a><c/></r>");
		reader.next();
		reader.next();
		// Positioned on the outer a, skip passes its whole subtree, including the nested a with
		// the same name, and stops on the following StartElement c.
		assertTrue(reader.skip());
		assertEquals("c", reader.getName());
		assertEquals(XmlNodeKind.StartElement, reader.getNodeType());
	}

	@Test
	void movesToNamedNode() {
		G5XmlReader reader = reader("<r xmlns:p=\"urn:p\"><p:a/><q:b xmlns:q=\"urn:q\"/><p:c/></r>");
		// The prefix q is bound on b itself, and that binding is resolved once the reader is on b.
		assertTrue(reader.nextTo("q:b"));
		assertEquals("urn:q", reader.getNamespaceURI());
		// Matches by namespace URI and local name, so any prefix bound to urn:p would do.
		assertTrue(reader.nextTo("urn:p", "c"));
		assertEquals("p:c", reader.getName());
		// The search only moves forward, and no later node has local name a with no namespace.
		assertFalse(reader.nextTo("", "a"));
	}

	@Test
	void readsTypedContent() {
		G5XmlReader reader = reader("<r><b>true</b><d> 1.50 </d><u>123e4567-e89b-12d3-a456-426614174000</u></r>");
		reader.nextTo("b");
		assertTrue(reader.readContentAsBoolean());
		// Reading typed content consumes the text and leaves the reader on the element's
		// EndElement.
		assertEquals(XmlNodeKind.EndElement, reader.getNodeType());
		reader.nextTo("d");
		// Surrounding spaces are dropped before parsing, but the scale of 1.50 is kept;
		// BigDecimal.equals compares scale, so 1.5 would fail.
		assertEquals(new BigDecimal("1.50"), reader.readContentAsDecimal());
		reader.nextTo("u");
		assertEquals(UUID.fromString("123e4567-e89b-12d3-a456-426614174000"), reader.readContentAsUUID());
	}

	@Test
	void reportsUnparseableContentWithItsText() {
		G5XmlReader reader = reader("<u>not-a-uuid</u>");
		reader.next();
		G5XmlReaderException e = assertThrows(G5XmlReaderException.class, reader::readContentAsUUID);
		assertEquals("The value \"not-a-uuid\" cannot be converted to the required type.", e.getMessage());
	}

	@Test
	void readsAttributesByIndex() {
		G5XmlReader reader = reader("<e xmlns:p=\"urn:p\" p:id=\"1\" x=\"2\"/>");
		reader.next();
		// Namespace declarations are not attributes: the tag holds three, but the count is two.
		assertEquals(2, reader.getAttributeCount());
		assertEquals("p:id", reader.getAttributeName(0));
		assertEquals("id", reader.getAttributeLocalName(0));
		assertEquals("p", reader.getAttributePrefix(0));
		assertEquals("urn:p", reader.getAttributeNamespaceURI(0));
		// An unprefixed attribute has no namespace, which is reported as an empty string.
		assertEquals("", reader.getAttributeNamespaceURI(1));
		assertEquals("2", reader.getAttributeValue(1));
		// Both a negative index and an index equal to the count are rejected, with the same
		// message giving the index and the count.
		for (int index : new int[] { -1, 2 }) {
			IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class,
					() -> reader.getAttributeValue(index));
			assertEquals("Attribute index " + index + " is out of bounds: the element has 2 attributes.",
					e.getMessage());
		}
	}

	@Test
	void readsAttributesByName() {
		// Both p and q are bound to urn:p, so the attribute written as q:id can be found through
		// either prefix.
		G5XmlReader reader = reader("<e xmlns:p=\"urn:p\" xmlns:q=\"urn:p\" q:id=\"1\" id=\"2\"/>");
		reader.next();
		// The prefix is resolved to its URI before matching, so p:id finds q:id.
		assertEquals("1", reader.getAttributeValue("p:id"));
		assertEquals("2", reader.getAttributeValue("id"));
		// An empty prefix before the colon means no namespace, the same as a plain name.
		assertEquals("2", reader.getAttributeValue(":id"));
		// An unbound prefix or an empty local name gives null rather than an exception.
		assertNull(reader.getAttributeValue("z:id"));
		assertNull(reader.getAttributeValue("p:"));
		assertEquals("1", reader.getAttributeValue("urn:p", "id"));
		assertEquals("2", reader.getAttributeValue("", "id"));
	}

	@Test
	void readsNamespaceDeclarations() {
		G5XmlReader reader = reader("<e xmlns:p=\"urn:p\" xmlns=\"urn:d\"/>");
		reader.next();
		assertEquals(2, reader.getNamespaceDeclarationCount());
		assertEquals("p", reader.getNamespaceDeclarationPrefix(0));
		assertEquals("urn:p", reader.getNamespaceDeclaration(0));
		// The default declaration is counted too, with an empty prefix, in source order after p.
		assertEquals("", reader.getNamespaceDeclarationPrefix(1));
		assertEquals("urn:d", reader.getNamespaceDeclaration(1));
		IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class,
				() -> reader.getNamespaceDeclaration(2));
		assertEquals("Namespace declaration index 2 is out of bounds: the element has 2 namespace declarations.",
				e.getMessage());
	}

	@Test
	void readsXmlDeclaration() {
		G5XmlReader reader = reader("<?xml version=\"1.1\" standalone=\"yes\"?><r/>");
		reader.next();
		// Version and standalone come from the XML declaration and can still be read after the
		// first next.
		assertEquals("1.1", reader.getVersion());
		assertTrue(reader.isStandalone());
	}

	@Test
	void appliesCdataAndEntityOptions(@TempDir Path dir) throws Exception {
		String cdata = "<r>a<![CDATA[<b>]]>c</r>";
		// By default CDATA merges with the text around it into one Text node; with CDATAasText off
		// it is a separate node, at index 2 after r and the text "a".
		assertEquals("Text::a<b>c", nodes(cdata, G5XmlReaderOptions.createDefault()).get(1));
		assertEquals("CDATASection::<b>", nodes(cdata, G5XmlReaderOptions.createDefault().setCDATAasText(false)).get(2));

		String entity = "<!DOCTYPE r [<!ENTITY e \"hello\">]><r>x&e;</r>";
		// Index 2 because the DOCTYPE is node 0 and r is node 1.
		assertEquals("Text::xhello",
				nodes(entity, G5XmlReaderOptions.createDefault().setReplaceEntityReferences(true)).get(2));
		G5XmlReader reader = reader(entity);
		// Without replacement, the reference stays a node named after the entity, so nextTo("e")
		// lands on it.
		reader.nextTo("e");
		assertEquals(XmlNodeKind.EntityReference, reader.getNodeType());

		Path secret = Files.writeString(dir.resolve("secret.txt"), "secret");
		String external = "<!DOCTYPE r [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]><r>&e;</r>";
		G5XmlReaderOptions replacing = G5XmlReaderOptions.createDefault().setReplaceEntityReferences(true);
		// An entity pointing at a local file must make reading fail even with replacement on, so
		// the file's content never enters the text.
		assertThrows(G5XmlReaderException.class, () -> nodes(external, replacing));
	}

	@Test
	void reportsMalformedXmlWithItsPlace() {
		G5XmlReader reader = reader("<r>\n<a x=\"1\" <b/></r>");
		reader.next();
		G5XmlReaderException e = assertThrows(G5XmlReaderException.class, reader::next);
		assertTrue(e.getMessage().startsWith("XML read error at line 2, column 10: "), e.getMessage());

		G5XmlReaderException unexpected = assertThrows(G5XmlReaderException.class, () -> nodes("<r/>x",
				G5XmlReaderOptions.createDefault()));
		assertEquals("Unexpected character \"x\" at line 1, column 5.", unexpected.getMessage());
	}

	@Test
	void rejectsElementCallsElsewhereAndNullArguments() {
		G5XmlReader reader = reader("<r>t</r>");
		reader.next();
		reader.next();
		// After two next calls the reader is on Text t, where element-only calls throw the
		// illegal-state exception.
		G5XmlReaderIllegalStateException e = assertThrows(G5XmlReaderIllegalStateException.class,
				reader::getAttributeCount);
		assertEquals("This method can be called only on a start element node.", e.getMessage());
		// Null arguments are rejected with IllegalArgumentException, both by nextTo and by the
		// constructor.
		assertThrows(IllegalArgumentException.class, () -> reader.nextTo(null));
		assertThrows(IllegalArgumentException.class,
				() -> new G5XmlReader(null, G5XmlReaderOptions.createDefault(), null));
	}

}
