// Stand-in for the platform's XML node kinds: the nine that G5XmlReader maps StAX events to.
package com.e1c.g5rt.appliedobjects.xml.common;

public enum XmlNodeKind {
	StartElement,
	EndElement,
	ProcessingInstruction,
	Text,
	Whitespace,
	Comment,
	EntityReference,
	DocumentTypeDefinition,
	CDATASection
}
