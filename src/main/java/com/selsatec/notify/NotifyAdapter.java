/*
 * Contract for publishing byte payloads to topics and subscribing a callback to a topic filter.
 */
package com.selsatec.notify;

public interface NotifyAdapter {
	void publish(String topic, byte[] payload);
	void subscribe(String topicFilter, NotifyCallback callback);
}
