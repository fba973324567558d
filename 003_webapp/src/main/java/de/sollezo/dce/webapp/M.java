/*
 * Collects the keys of validation messages as constants, so code can refer to a key by name
 * instead of its literal text.
 */
package de.sollezo.dce.webapp;

/**
 * Validation message key constants
 */
public class M {

	public static final String REQUIRED = "value_required";
	public static final String TOO_SHORT = "too_short";
	public static final String TOO_LONG = "too_long";
	public static final String RESERVED_NAME = "reserved_name";
	public static final String NAME_IN_USE = "name_in_use";
	public static final String HOST_AND_PORT_IN_USE = "host_and_port_in_use";
	/**
	 * The key text differs from the constant name here and for REQUIRED, so searching for one will
	 * not find the other.
	 */
	public static final String MUST_BE_A_NUMBER = "must_be_number";
	public static final String WRONG_PORT_FORMAT = "wrong_port_format";	
}
