// Stand-in for the platform's runtime type of the XML reader.
package com.e1c.g5rt.appliedobjects.xml.common;

import com.e1c.g5rt.types.IG5Type;

public enum XmlReaderType implements IG5Type {
	INSTANCE
}
