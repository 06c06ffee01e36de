import com.e1c.g5rt.appliedobjects.xml.common.XmlNodeKind;
import com.e1c.g5rt.appliedobjects.xml.runtime.G5XmlReader;
import com.e1c.g5rt.appliedobjects.xml.runtime.G5XmlReaderOptions;
import com.e1c.g5rt.appliedobjects.xml.runtime.exceptions.G5XmlReaderException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prints each node of the XML file named on the command line, and each start element's
 * attributes; for a malformed file, the reader's error message.
 */
public class ReadXml {

	public static void main(String[] args) throws IOException {
		try (InputStream stream = new FileInputStream(args[0])) {
			G5XmlReader reader = new G5XmlReader(stream, G5XmlReaderOptions.createDefault(), null);
			while (reader.next()) {
				System.out.println(reader.getNodeType() + " [" + reader.getName() + "] [" + reader.getValue() + "]");
				if (reader.getNodeType() == XmlNodeKind.StartElement) {
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						System.out.println("  " + reader.getAttributeName(i) + " = " + reader.getAttributeValue(i));
					}
				}
			}
		} catch (G5XmlReaderException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

}
