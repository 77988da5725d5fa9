/*
 * Connects Spring Integration to an MQTT broker through Paho. One set of connect options feeds a
 * shared client factory, which an inbound adapter and an outbound handler both use. Inbound, the
 * adapter subscribes to each topic in MqttMessageListenerHolder and puts messages on
 * mqttInboundChannel as byte arrays. That channel's handler resolves the listener class for the
 * received topic and calls it. Outbound, anything sent to mqttOutboundChannel, such as through
 * MqttMessageTemplate, is published by a second client. The subscription list is read once, when
 * the adapter bean is built, so listeners must be in the holder before then.
 */
package cn.dalvilix.mqtt;

import cn.dalvilix.mqtt.callback.MqttMessageListener;
import cn.dalvilix.mqtt.config.MqttMessageListenerHolder;
import cn.dalvilix.mqtt.properties.MqttConfigProperties;
import cn.dalvilix.mqtt.util.SpringContextHolder;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.annotation.IntegrationComponentScan;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.core.MessageProducer;
import org.springframework.integration.mqtt.core.DefaultMqttPahoClientFactory;
import org.springframework.integration.mqtt.core.MqttPahoClientFactory;
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.integration.mqtt.support.DefaultPahoMessageConverter;
import org.springframework.integration.mqtt.support.MqttHeaders;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.StringUtils;

/**
 * Everything here is active only when mqtt.host is set; cn.dalvilix.mqtt.util is also
 * component-scanned.
 */
@Configuration
@IntegrationComponentScan
@ComponentScan(basePackages = "cn.dalvilix.mqtt.util")
@ConditionalOnProperty("mqtt.host")
@EnableConfigurationProperties(MqttConfigProperties.class)
public class MqttAutoConfiguration {

    private final MqttConfigProperties configProperties;

    public MqttAutoConfiguration(MqttConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    @Bean
    public MqttConnectOptions getMqttConnectOptions() {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setConnectionTimeout(configProperties.getTimeout());
        mqttConnectOptions.setKeepAliveInterval(90);
        mqttConnectOptions.setAutomaticReconnect(true);
        if (StringUtils.hasText(configProperties.getUsername())) {
            mqttConnectOptions.setUserName(configProperties.getUsername());
        }
        if (StringUtils.hasText(configProperties.getPassword())) {
            mqttConnectOptions.setPassword(configProperties.getPassword().toCharArray());
        }
        mqttConnectOptions.setServerURIs(configProperties.getHost().split(","));
        return mqttConnectOptions;
    }

    @Bean
    public MqttPahoClientFactory mqttClientFactory() {
        DefaultMqttPahoClientFactory factory = new DefaultMqttPahoClientFactory();
        // Inside a @Configuration class this call returns the existing MqttConnectOptions bean
        // rather than a new object, so both clients share one options instance.
        factory.setConnectionOptions(getMqttConnectOptions());
        return factory;
    }

    @Bean
    public MessageChannel mqttInboundChannel() {
        // A DirectChannel runs its handler on the sending thread, so listener code runs on the
        // MQTT client's callback thread.
        return new DirectChannel();
    }

    @Bean
    public MessageProducer mqttInboundAdaptor() {
        // The client id is the prefix plus the current epoch second, so each restart uses a new
        // id. The adapter starts with no topics and gets them from the loop below.
        MqttPahoMessageDrivenChannelAdapter adapter =
                new MqttPahoMessageDrivenChannelAdapter(configProperties.getInboundClientPrefix() + Instant.now().getEpochSecond(), mqttClientFactory(), new String[0]);
        adapter.setCompletionTimeout(configProperties.getCompletionTimeout());
        adapter.setOutputChannel(mqttInboundChannel());
        DefaultPahoMessageConverter converter = new DefaultPahoMessageConverter();
        // A byte[] payload is needed because the inbound handler casts the payload to byte[] when
        // it rebuilds the MqttMessage.
        converter.setPayloadAsBytes(true);
        adapter.setConverter(converter);
        Map<String, String> topicMap = MqttMessageListenerHolder.getListeners();
        Map<String, Integer> qosMap = MqttMessageListenerHolder.getQoss();
        for (String topic : topicMap.keySet()) {
            // register fills qoss and listeners together, so each topic here has a QoS. A missing
            // one would fail when unboxed to int for addTopic.
            Integer qos = qosMap.get(topic);
            adapter.addTopic(topic, qos);
        }
        return adapter;
    }

    @Bean
    @ServiceActivator(inputChannel = "mqttInboundChannel")
    public MessageHandler mqttInboundMessageHandler() {
        return message -> {
            MessageHeaders headers = message.getHeaders();
            // A message without a received-topic header throws NullPointerException here.
            String topic = Objects.requireNonNull(headers.get(MqttHeaders.RECEIVED_TOPIC)).toString();
            // Wildcard subscriptions are resolved here, so a message on dev/42/status can find the
            // listener registered for dev/+/status. An empty result means no listener, and the
            // message is dropped.
            String listenerName = MqttMessageListenerHolder.getListener(topic);
            if (!StringUtils.hasText(listenerName)) {
                return;
            }
            MqttMessageListener listener = null;
            try {
                // The holder stores a class name, so the listener has to be a Spring bean of that
                // class.
                listener = (MqttMessageListener) SpringContextHolder.getBean(Class.forName(listenerName));
                MqttMessage mqttMessage = new MqttMessage((byte[]) message.getPayload());
                // Id, QoS and retained flag are copied from the headers so the listener sees them
                // as received. A missing id or QoS header throws NullPointerException, which this
                // method does not catch.
                mqttMessage.setId(Integer.parseInt(Objects.requireNonNull(headers.get(MqttHeaders.ID)).toString()));
                mqttMessage.setQos(Integer.parseInt(Objects.requireNonNull(headers.get(MqttHeaders.RECEIVED_QOS)).toString()));
                if (null != headers.get(MqttHeaders.RECEIVED_RETAINED)) {
                    mqttMessage.setRetained(Boolean.parseBoolean(Objects.requireNonNull(headers.get(MqttHeaders.RECEIVED_RETAINED)).toString()));
                }
                listener.onMessage(topic, mqttMessage);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        };
    }

    @Bean
    public MessageChannel mqttOutboundChannel() {
        return new DirectChannel();
    }

    @Bean
    @ServiceActivator(inputChannel = "mqttOutboundChannel")
    public MessageHandler mqttOutbound() {
        // The outbound client uses its own prefix for its id. In async mode a send returns without
        // waiting for delivery, and the default topic applies when a message has no topic header.
        MqttPahoMessageHandler messageHandler = new MqttPahoMessageHandler(configProperties.getOutboundClientPrefix() + Instant.now().getEpochSecond(), mqttClientFactory());
        messageHandler.setAsync(true);
        messageHandler.setDefaultTopic(configProperties.getDefaultTopic());
        return messageHandler;
    }

}
