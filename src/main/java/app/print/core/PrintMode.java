/*
 * Enum of three print modes, ESC, TSC and CPCL, with no fields or methods.
 */
package app.print.core;

public enum PrintMode {
	ESC,
	TSC,
	CPCL
}
