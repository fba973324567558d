/*
 * Wraps another X509KeyManager so that TLS alias selection returns fixed, preset client and server
 * aliases. Certificate-chain, private-key and alias-listing lookups all go to the wrapped manager.
 */
package de.sollezo.helpers.net;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class GatewayExtendedKeyManager extends X509ExtendedKeyManager
{
	
	private X509KeyManager keyManager = null;
	private String serverAlias = null;
	private String clientAlias = null;

	public String getServerAlias ()
	{
		return serverAlias;
	}

	public void setServerAlias (String serverAlias)
	{
		this.serverAlias = serverAlias;
	}

	public String getClientAlias ()
	{
		return clientAlias;
	}

	public void setClientAlias (String clientAlias)
	{
		this.clientAlias = clientAlias;
	}

	public GatewayExtendedKeyManager (X509KeyManager keyManager)
	{
		this.keyManager = keyManager;
	}

	/**
	 * Key types, issuers and socket are ignored; the result is null until setClientAlias has been
	 * called.
	 */
	@Override
	public String chooseClientAlias (String[] keyTypes, Principal[] issuers, Socket socket)
	{
		return clientAlias;
	}

	@Override
	public String chooseServerAlias (String keyType, Principal[] issuers, Socket socket)
	{
		return serverAlias;
	}

	/**
	 * During a handshake the alias passed here is typically the one returned by a choose method,
	 * so each preset alias should exist in the wrapped manager.
	 */
	@Override
	public X509Certificate[] getCertificateChain (String alias)
	{
		return keyManager.getCertificateChain (alias);
	}

	@Override
	public String[] getClientAliases (String keyType, Principal[] issuers)
	{
		return keyManager.getClientAliases (keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey (String alias)
	{
		return keyManager.getPrivateKey (alias);
	}

	@Override
	public String[] getServerAliases (String keyType, Principal[] issuers)
	{
		return keyManager.getServerAliases (keyType, issuers);
	}

}
