/*
 * Mutable holder for two values, read and set through public fields.
 */
package de.sollezo.helpers;

public class Pair<L, R> {
	public L left;
	public R right;

	public Pair() {
	}
}
