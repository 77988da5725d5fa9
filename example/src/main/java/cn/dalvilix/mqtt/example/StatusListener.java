/*
 * Receives messages on example/+/status, where + matches exactly one topic level, and prints each
 * one to standard output.
 */
package cn.dalvilix.mqtt.example;

import cn.dalvilix.mqtt.annotation.MqttListener;
import cn.dalvilix.mqtt.callback.MqttMessageListener;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Prints each message received on example/+/status.
 */
@MqttListener(topic = "example/+/status")
public class StatusListener implements MqttMessageListener {

    @Override
    public void onMessage(String topic, MqttMessage message) {
        // new String(byte[]) decodes the payload with the platform default charset.
        System.out.println(topic + ": " + new String(message.getPayload()) + " (qos " + message.getQos() + ")");
    }
}
