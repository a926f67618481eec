/*
 * Stand-in, not the real library: the obfuscated MQTT client's exception (name kept): a request to
 * the broker failed. The cause is Eclipse Paho's MqttException.
 */
package com.a.a;

public class o extends Exception {

	public o(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
