/*
 * Declares the reader's message texts. Each method returns the text stored under its own name,
 * formatted with the call's arguments; the tests assert several of these texts word for word.
 */
package com.e1c.g5rt.appliedobjects.xml.runtime;

import com.e1c.g5i18n.G5Messages;

/**
 * The reader's texts, kept in IMessagesList.properties beside this interface.
 */
public interface IMessagesList {

	/**
	 * Built once, when the interface is initialized; if the properties resource cannot be found,
	 * that initialization fails.
	 */
	IMessagesList MESSAGES = G5Messages.create(IMessagesList.class);

	String xml_read_method_invocation_not_on_element_node_error();

	String xml_read_attr_index_out_of_bounds(int index, int count);

	String xml_read_ns_index_out_of_bounds(int index, int count);

	String xml_read_unexpected_char__0__at__1_2(char ch, int line, int column);

	String xml_read_value__0__cannot_be_casted_to_required_type(String lexical);

	String xml_read_error_at(int line, int column);

	String xml_read_error();

}
