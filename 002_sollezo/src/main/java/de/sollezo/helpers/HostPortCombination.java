/*
 * Pairs a host string with a port number, both fixed at construction.
 */
package de.sollezo.helpers;

public class HostPortCombination {

	public final String host;
    public final int port;
	public HostPortCombination(String host, int port)	{
    	this.host = host;
    	this.port = port;
	}
}
