/*
 * Publishes and subscribes over MQTT through one shared Paho client that is created on first use
 * from the $.mqtt.* settings read through $.config. Both publish and subscribe get the client from
 * the synchronized getMessageMqttClient, which builds and connects it once and reconnects it when
 * it is found disconnected. That method returns null on any failure, and callers turn null into a
 * thrown Exception. Connect options are kept in a static field, so a reconnect reuses the same
 * credentials and clean-session setting.
 */
package com.selsatec.mqtt;

import com.selsatec.web.helper.$;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MQTTHelper {

	private static MqttClient messageMqttClient = null;
	private static MqttConnectOptions conOpt = new MqttConnectOptions();

	// 发送MQTT数据，配置文件中包含：根服务地址[$.mqtt.address]、用户名[$.mqtt.username]、密码[$.mqtt.password]、客户端标识[$.mqtt.client
	// 客户端标识必须唯一，否则可能导致连接失败，切记]。如果没有用户名密码属性，则直接使用地址连接MQTT。
	public static void publish(String topic, byte[] payload, int msgQos, boolean retained) throws Exception {
		// Setting $.mqtt.disable to "true" makes publishing a silent no-op; subscribe does not
		// check this flag.
		if ($.equals($.config("$.mqtt.disable"), "true")) {
			return;
		}

		MqttClient mqtt = getMessageMqttClient();
		if (mqtt != null) {
			mqtt.publish(topic, payload, msgQos, retained);
		} else {
			throw new Exception("发送$.mqtt消息失败，无法连接MQTT服务[" + $.config("$.mqtt.address") + "]");
		}
	}
	
	public static void subscribe(String topicFilter, MqttCallback callback) throws Exception {
		MqttClient mqtt = getMessageMqttClient();
		if (mqtt != null) {
			// Paho keeps a single callback per client, so each subscribe replaces the one used for
			// every earlier topic filter too.
			mqtt.setCallback(callback);
			mqtt.subscribe(topicFilter);
		} else {
			throw new Exception("发送$.mqtt消息失败，无法连接MQTT服务[" + $.config("$.mqtt.address") + "]");
		}
	}
	

	/**
	 * Demo: sends two JSON-like messages, then disconnects and closes the shared client, so later
	 * calls here would need a new connection.
	 */
	public static void main(String... args) throws Exception {
		String msgJsonStr;
		msgJsonStr = "{from:'SrvLogin@" + 0 + "',to:'SrvLogin@" + 0 + "',type:0,content:'" + $.uuid() + "'}";
		publish("SrvLogin@" + 0, msgJsonStr.getBytes(), 0, false);

		msgJsonStr = "{from:'SrvHost@" + 1 + "',to:'SrvHost@" + 1 + "',type:0,content:'"
				+ "MQTT是IBM开发的一个即时通讯协议，有可能成为物联网的重要组成部分。该协议支持所有平台，几乎可以把所有联网物品和外部连接起来，被用来当做传感器和致动器（比如通过Twitter让房屋联网）的通信协议。" + "'}";

		publish("SrvHost@" + 1, msgJsonStr.getBytes("UTF-8"), 0, false);
		messageMqttClient.disconnect();
		messageMqttClient.close();
	}

	private static synchronized MqttClient getMessageMqttClient() {
		// On the first call, an empty address or client id throws inside the try, so the method
		// prints the trace and returns null, leaving the client unset for a retry.
		if (messageMqttClient == null) {
			try {
				String address = $.config("$.mqtt.address");
				if ($.empty(address)) {
					throw new Exception("未配置消息MQTT服务器,请在配置文件config.properties文件中配置$.mqtt.address");
				}
				String username = $.config("$.mqtt.username");
				String password = $.config("$.mqtt.password");

				if (!$.empty(username)) {
					conOpt.setUserName(username);
				}

				if (!$.empty(password)) {
					conOpt.setPassword($.or(password, "").toCharArray());
				}

				// 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
				conOpt.setCleanSession(true);

				String clientid = $.config("$.mqtt.client");
				if ($.empty(clientid)) {
					throw new Exception("未配置消息MQTT客户端标识,请在配置文件config.properties文件中配置$.mqtt.client");
				}

				// 创建MQTT客户端对象并尝试连接
				messageMqttClient = new MqttClient(address, clientid);
				messageMqttClient.connect(conOpt);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

		}
		// A client that already exists but has dropped its connection is reconnected with the same
		// options; a failed reconnect returns null without clearing the client.
		if (!messageMqttClient.isConnected()) {
			$.trace("消息MQTT开始重连");
			try {
				messageMqttClient.connect(conOpt);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return messageMqttClient;
	}
}
