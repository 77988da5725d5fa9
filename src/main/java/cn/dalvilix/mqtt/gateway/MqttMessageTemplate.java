/*
 * Messaging gateway whose methods put a String or byte[] payload on mqttOutboundChannel, with the
 * topic and, optionally, the QoS as MQTT headers. The outbound handler in MqttAutoConfiguration
 * then publishes it.
 */
package cn.dalvilix.mqtt.gateway;

import org.springframework.integration.annotation.MessagingGateway;
import org.springframework.integration.mqtt.support.MqttHeaders;
import org.springframework.messaging.handler.annotation.Header;

@MessagingGateway(defaultRequestChannel = "mqttOutboundChannel")
public interface MqttMessageTemplate {

    void send(String payload, @Header(MqttHeaders.TOPIC) String topic);

    void send(String payload, @Header(MqttHeaders.TOPIC) String topic, @Header(MqttHeaders.QOS) int qos);

    void send(byte[] payload, @Header(MqttHeaders.TOPIC) String topic);

    void send(byte[] payload, @Header(MqttHeaders.TOPIC) String topic, @Header(MqttHeaders.QOS) int qos);
}
