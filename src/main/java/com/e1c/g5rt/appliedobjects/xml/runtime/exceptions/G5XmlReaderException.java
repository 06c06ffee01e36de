package com.e1c.g5rt.appliedobjects.xml.runtime.exceptions;

/**
 * Unchecked, so the reader can throw it out of its read actions, which declare only
 * XMLStreamException.
 */
public class G5XmlReaderException
		extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public G5XmlReaderException(String message, Throwable cause) {
		super(message, cause);
	}

}
