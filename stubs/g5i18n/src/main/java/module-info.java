// Stand-in for the platform's g5i18n message library.
module com.e1c.g5i18n {
	exports com.e1c.g5i18n;
}
