/*
 * Stand-in, not the real library: the obfuscated MQTT client's factory (names kept). a(uri,
 * persistence) makes a client for a broker address "tcp://host@port" (that client's own form; Paho
 * writes host:port).
 */
package com.a.a;

public final class k {

	private k() {
	}

	public static a_2 a(String uri, t persistence) throws o {
		return new a_2(uri.replaceFirst("^(\\w+://[^@/:]+)@(\\d+)", "$1:$2"), persistence);
	}
}
