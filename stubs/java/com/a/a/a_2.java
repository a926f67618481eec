/*
 * Stand-in, not the real library: the obfuscated MQTT client (names kept), handing on to Eclipse
 * Paho: a(clientId, cleanSession, keepAlive) connects, a(af) sets the callback, b() tells whether it
 * is connected, a(topics, qos) subscribes, a(topic, payload, qos, retained) publishes, a()
 * disconnects.
 */
package com.a.a;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class a_2 {

	private final String uri;
	private final t persistence;
	private MqttClient client;
	private af callback;

	a_2(String uri, t persistence) {
		this.uri = uri;
		this.persistence = persistence;
	}

	public void a(String clientId, boolean cleanSession, short keepAlive) throws o {
		try {
			client = new MqttClient(uri, clientId, persistence != null ? persistence : new MemoryPersistence());
			client.setCallback(new MqttCallback() {
				public void connectionLost(Throwable cause) {
					af c = callback;
					if (c != null) {
						try {
							c.a();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				public void messageArrived(String topic, MqttMessage message) {
					af c = callback;
					if (c != null) {
						c.a(message.getPayload());
					}
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanSession);
			options.setKeepAliveInterval(keepAlive);
			client.connect(options);
		} catch (MqttException | IllegalArgumentException e) {
			close();
			throw new o(e);
		}
	}

	private void close() {
		if (client != null) {
			try {
				client.close();
			} catch (MqttException e) {
				e.printStackTrace();
			}
			client = null;
		}
	}

	public void a(af callback) {
		this.callback = callback;
	}

	public boolean b() {
		return client != null && client.isConnected();
	}

	public void a(String[] topics, int[] qos) throws o {
		try {
			client.subscribe(topics, qos);
		} catch (MqttException e) {
			throw new o(e);
		}
	}

	public void a(String topic, byte[] payload, int qos, boolean retained) throws o {
		try {
			client.publish(topic, payload, qos, retained);
		} catch (MqttException e) {
			throw new o(e);
		}
	}

	public void a() throws u {
		if (client == null) {
			return;
		}
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (MqttException e) {
			throw new u(e);
		} finally {
			close();
		}
	}
}
