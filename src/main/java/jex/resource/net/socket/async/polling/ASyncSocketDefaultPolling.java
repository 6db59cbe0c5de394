/*
 * Reuses the inherited send-then-await polling behaviour unchanged under this class name.
 */
package jex.resource.net.socket.async.polling;

public class ASyncSocketDefaultPolling extends DefaultASyncSocketPolling {
	
}
