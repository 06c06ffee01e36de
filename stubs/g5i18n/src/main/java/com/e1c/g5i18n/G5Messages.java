// Stand-in for the platform's g5i18n message library: it holds no text of its own.
package com.e1c.g5i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public final class G5Messages {

	private G5Messages() {
	}

	/**
	 * Each method of the returned object gives the text kept under the method's name in the
	 * properties resource named after the interface, beside it in its own module, formatted with
	 * the call's arguments. The interface's package must be opened to this module.
	 */
	public static <T> T create(Class<T> messagesInterface) {
		String resource = messagesInterface.getName().replace('.', '/') + ".properties";
		Properties texts = new Properties();
		try (InputStream in = messagesInterface.getModule().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException(resource + " is missing or not opened to com.e1c.g5i18n");
			}
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return messagesInterface.cast(Proxy.newProxyInstance(messagesInterface.getClassLoader(),
				new Class<?>[] { messagesInterface },
				(proxy, method, args) -> MessageFormat.format(texts.getProperty(method.getName()), args)));
	}

}
