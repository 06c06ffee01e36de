// Stand-in for the platform's xml.common module, with the runtime's type, utility and annotation
// packages; like the real platform it hands Guava on to its readers.
module com.e1c.g5rt.appliedobjects.xml.common {
	requires transitive com.google.common;

	exports com.e1c.annotations;
	exports com.e1c.g5rt.appliedobjects.xml.common;
	exports com.e1c.g5rt.types;
	exports com.e1c.g5rt.types.vals;
	exports com.e1c.g5rt.utils.common;
}
