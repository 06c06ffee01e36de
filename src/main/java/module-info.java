/**
 * Builds on StAX2, Woodstox and java.xml, exports the reader API and its exceptions, and opens the
 * reader package to the i18n module.
 */
module com.e1c.g5rt.appliedobjects.xml.runtime {
    requires stax2.api;
    requires woodstox.core;
    requires transitive java.xml;
    requires com.e1c.g5i18n;
    requires transitive com.e1c.g5rt.appliedobjects.xml.common;

    exports com.e1c.g5rt.appliedobjects.xml.runtime;
    exports com.e1c.g5rt.appliedobjects.xml.runtime.exceptions;

    opens com.e1c.g5rt.appliedobjects.xml.runtime to com.e1c.g5i18n;
}
