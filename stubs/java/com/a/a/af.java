/*
 * Stand-in, not the real library: the obfuscated MQTT client's callback (names kept): a() the
 * connection was lost, a(byte[]) a message arrived on a subscribed topic.
 */
package com.a.a;

public interface af {

	void a() throws Exception;

	void a(byte[] payload);
}
