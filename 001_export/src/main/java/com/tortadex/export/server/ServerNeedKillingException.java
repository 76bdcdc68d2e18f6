/*
 * Checked exception whose message is prefixed by its class name and a newline.
 */
package com.tortadex.export.server;

public class ServerNeedKillingException extends Exception {

	public ServerNeedKillingException(String message) {
		super("ServerNeedKillingException: \n"+message);
	}
}
