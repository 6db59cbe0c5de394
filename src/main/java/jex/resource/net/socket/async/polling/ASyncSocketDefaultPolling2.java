/*
 * Reuses the inherited echo-on-receive polling behaviour unchanged under this class name.
 */
package jex.resource.net.socket.async.polling;

public class ASyncSocketDefaultPolling2 extends DefaultASyncSocketPolling2 {
}
