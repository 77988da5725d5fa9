/*
 * Callback that receives each inbound message along with the topic it arrived on.
 */
package cn.dalvilix.mqtt.callback;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT 消息回调接口
 */
public interface MqttMessageListener {

    void onMessage(String topic, MqttMessage message);

}
