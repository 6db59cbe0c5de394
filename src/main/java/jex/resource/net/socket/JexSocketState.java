package jex.resource.net.socket;

/**
 * State of a socket adapter's links.
 */
public enum JexSocketState {
	  INIT
	, CONNECTING
	, CONNECTED
	, DISCONNECTION
	, DESTROY
}
