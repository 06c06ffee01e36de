/*
 * Mutable holder of four reader options whose setters return this, so calls chain from
 * createDefault. The defaults skip whitespace-only nodes, read CDATA as text, leave values
 * untrimmed and keep entity references unreplaced. G5XmlReader applies the CDATA and entity flags
 * once when it builds its parser, but reads the whitespace flags on each call, so changing those
 * later still takes effect.
 */
package com.e1c.g5rt.appliedobjects.xml.runtime;

import com.e1c.g5rt.appliedobjects.xml.common.XmlReaderOptionsType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

public final class G5XmlReaderOptions
		implements IG5TypeHolder {

	private boolean ignoreWhitespacesInValues;
	private boolean ignoreWhitespaceNodes;
	private boolean CDATAasText;
	private boolean replaceEntityReferences;

	/**
	 * Private, so instances come only from createDefault.
	 */
	private G5XmlReaderOptions() {
		ignoreWhitespacesInValues = false;
		ignoreWhitespaceNodes = true;
		CDATAasText = true;
		replaceEntityReferences = false;
	}

	public static G5XmlReaderOptions createDefault() {
		return new G5XmlReaderOptions();
	}

	public boolean isIgnoreWhitespacesInValues() {
		return ignoreWhitespacesInValues;
	}

	public G5XmlReaderOptions setIgnoreWhitespacesInValues(boolean ignoreWhitespacesInValues) {
		this.ignoreWhitespacesInValues = ignoreWhitespacesInValues;
		return this;
	}

	public boolean isIgnoreWhitespaceNodes() {
		return ignoreWhitespaceNodes;
	}

	public G5XmlReaderOptions setIgnoreWhitespaceNodes(boolean ignoreWhitespaceNodes) {
		this.ignoreWhitespaceNodes = ignoreWhitespaceNodes;
		return this;
	}

	public boolean isCDATAasText() {
		return CDATAasText;
	}

	/**
	 * The parameter differs from the field only in the case of its first letter, so the assignment
	 * needs no this.
	 */
	public G5XmlReaderOptions setCDATAasText(boolean cDATAasText) {
		CDATAasText = cDATAasText;
		return this;
	}

	public boolean isReplaceEntityReferences() {
		return replaceEntityReferences;
	}

	public G5XmlReaderOptions setReplaceEntityReferences(boolean replaceEntityReferences) {
		this.replaceEntityReferences = replaceEntityReferences;
		return this;
	}

	@Override
	public IG5Type getG5Type() {
		return XmlReaderOptionsType.INSTANCE;
	}

}
