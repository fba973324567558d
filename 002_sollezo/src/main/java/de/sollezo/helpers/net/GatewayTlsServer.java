package de.sollezo.helpers.net;

//TODO - implement
public class GatewayTlsServer {
}
