/*
 * Stand-in, not the real service: the push server's MQTT broker (push.example port 1883), a Moquette
 * broker on 127.0.0.1 that keeps nothing on disk and sends no telemetry. The push service connects,
 * subscribes to its topic and publishes its keep-alives here; publish() sends a message to a topic as the
 * push server would. It keeps the topics subscribed and the messages published by clients.
 */
package stubserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class PushBroker {

	private Server server;
	private final List<String> subscriptions = Collections.synchronizedList(new ArrayList<>());
	private final List<String> published = Collections.synchronizedList(new ArrayList<>());

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", "1883");
		config.setProperty("websocket_port", "disabled");
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(config), List.of(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "stub-push";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage message) {
				subscriptions.add(message.getTopicFilter());
			}

			@Override
			public void onPublish(InterceptPublishMessage message) {
				published.add(message.getTopicName() + " " + message.getPayload().toString(StandardCharsets.UTF_8));
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		}));
		server = broker;
	}

	/** Stops the broker: its clients lose their connection. */
	public synchronized void stop() {
		if (server != null) {
			server.stopServer();
			server = null;
		}
	}

	/** Sends a message to the clients subscribed to the topic. */
	public synchronized void publish(String topic, String message) {
		server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE).retained(false)
				.payload(Unpooled.copiedBuffer(message, StandardCharsets.UTF_8)).build(), "push-server");
	}

	/** The topics that clients have subscribed to, in order. */
	public List<String> subscriptions() {
		return new ArrayList<>(subscriptions);
	}

	/** What clients have published, as "topic payload". */
	public List<String> published() {
		return new ArrayList<>(published);
	}

	public void reset() {
		subscriptions.clear();
		published.clear();
	}
}
