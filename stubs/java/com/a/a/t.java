/*
 * Stand-in, not the real library: the obfuscated MQTT client's message store (name kept), an
 * Eclipse Paho persistence; null keeps the messages in memory.
 */
package com.a.a;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

public interface t extends MqttClientPersistence {
}
