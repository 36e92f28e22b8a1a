/*
 * Sends and receives through MQTTHelper while changing the shared ConfigHelper.m_props in the
 * middle of the test. It covers three states in order: no address, where publish fails; a working
 * broker, where a subscriber gets the message; and "$.mqtt.disable" set, where publish sends
 * nothing. The disable flag is left set when the test ends.
 */
package com.selsatec.mqtt;

import static org.junit.Assert.*;

import com.selsatec.web.helper.ConfigHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/**
 * Needs mosquitto on localhost:1883.
 */
public class MQTTHelperTest {

	@Test
	public void publishedMessagesReachSubscribers() throws Exception {
		// The removed address is kept so it can be put back after the failed publish; the
		// subscribe and publish below need it.
		String address = (String) ConfigHelper.m_props.remove("$.mqtt.address");
		try {
			MQTTHelper.publish("selsatec/test", "x".getBytes(), 0, false);
			fail("no address: publishing fails");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("MQTT"));
		}
		ConfigHelper.m_props.setProperty("$.mqtt.address", address);

		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// The callback only queues "topic:payload" strings, and poll with a timeout waits for
		// delivery without a fixed sleep.
		MQTTHelper.subscribe("selsatec/test", new MqttCallback() {
			public void messageArrived(String topic, MqttMessage message) {
				received.add(topic + ":" + new String(message.getPayload()));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			public void connectionLost(Throwable cause) {
			}
		});
		MQTTHelper.publish("selsatec/test", "消息".getBytes("UTF-8"), 1, false);
		assertEquals("selsatec/test:" + new String("消息".getBytes("UTF-8")), received.poll(5, TimeUnit.SECONDS));

		// With the switch on, the publish is expected to send nothing, so a one-second poll comes
		// back null.
		ConfigHelper.m_props.setProperty("$.mqtt.disable", "true");
		MQTTHelper.publish("selsatec/test", "off".getBytes(), 1, false);
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}
}
