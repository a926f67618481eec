/*
 * Stand-in, not the real library: the obfuscated MQTT client's persistence exception (name kept),
 * raised when disconnecting fails.
 */
package com.a.a;

public class u extends o {

	public u(Throwable cause) {
		super(cause);
	}
}
