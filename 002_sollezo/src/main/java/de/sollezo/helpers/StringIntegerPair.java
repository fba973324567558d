/*
 * Fixes the generic Pair to a String left and Integer right.
 */
package de.sollezo.helpers;

public class StringIntegerPair extends Pair<String,Integer> {
	public StringIntegerPair(String left,Integer right) {
		this.left=left;
		this.right=right;
	}
	public StringIntegerPair() {
		super();
	}
}
