/*
 * Boots the nested Application, publishes two messages and waits for the nested Listener to report
 * them. Spring builds the listener as a bean from the scanned class, so its results reach the test
 * thread through the static RECEIVED queue.
 */
package cn.dalvilix.mqtt.roundtrip;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dalvilix.mqtt.annotation.EnableMqttListener;
import cn.dalvilix.mqtt.annotation.MqttListener;
import cn.dalvilix.mqtt.callback.MqttMessageListener;
import cn.dalvilix.mqtt.gateway.MqttMessageTemplate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Messages sent with MqttMessageTemplate come back through Mosquitto on 127.0.0.1:1883 to a
 * listener on a "+" topic.
 */
@SpringBootTest(properties = "mqtt.host=tcp://127.0.0.1:1883")
class MqttListenerRoundTripTests {

    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    @Autowired
    private MqttMessageTemplate mqttMessageTemplate;

    @Test
    void sentMessagesReachTheListenerWithTheirTopic() throws InterruptedException {
        // The three-argument send asks for qos 1; the byte-array send below names none and arrives
        // with qos 0, as the expected strings show.
        mqttMessageTemplate.send("hello", "roundtrip/a/data", 1);
        mqttMessageTemplate.send("world".getBytes(), "roundtrip/b/data");
        // Each poll waits up to ten seconds and yields null on timeout, and either arrival order
        // passes.
        assertThat(new String[]{RECEIVED.poll(10, TimeUnit.SECONDS), RECEIVED.poll(10, TimeUnit.SECONDS)})
                .containsExactlyInAnyOrder("roundtrip/a/data hello 1", "roundtrip/b/data world 0");
    }

    @SpringBootApplication
    @EnableMqttListener
    static class Application {
    }

    /**
     * The + level matches both a and b, so this one listener gets both messages.
     */
    @MqttListener(topic = "roundtrip/+/data")
    static class Listener implements MqttMessageListener {

        @Override
        public void onMessage(String topic, MqttMessage message) {
            RECEIVED.add(topic + " " + new String(message.getPayload()) + " " + message.getQos());
        }
    }
}
