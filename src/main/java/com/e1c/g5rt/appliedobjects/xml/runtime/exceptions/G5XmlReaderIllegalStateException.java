package com.e1c.g5rt.appliedobjects.xml.runtime.exceptions;

/**
 * A call made on a node that it does not apply to.
 */
public class G5XmlReaderIllegalStateException
		extends G5XmlReaderException {

	private static final long serialVersionUID = 1L;

	public G5XmlReaderIllegalStateException(String message) {
		super(message, null);
	}

}
