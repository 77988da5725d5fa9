/*
 * Each test starts a small throwaway context from ApplicationContextRunner with the
 * auto-configuration applied, sets mqtt.* values as properties, and checks the beans and
 * MqttConnectOptions that result.
 */
package cn.dalvilix.mqtt;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dalvilix.mqtt.gateway.MqttMessageTemplate;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.integration.IntegrationAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.integration.mqtt.core.MqttPahoClientFactory;

/**
 * The auto-configuration is off without mqtt.host and builds its connect options from mqtt.*.
 */
class MqttAutoConfigurationTests {

    private final ApplicationContextRunner contextRunner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(IntegrationAutoConfiguration.class, MqttAutoConfiguration.class));

    @Test
    void offWithoutHost() {
        // hasNotFailed shows that a missing host switches the configuration off rather than making
        // startup fail.
        contextRunner.run(context -> assertThat(context).hasNotFailed()
                .doesNotHaveBean(MqttConnectOptions.class)
                .doesNotHaveBean(MqttMessageTemplate.class));
    }

    @Test
    void onWithHostAlone() {
        contextRunner.withPropertyValues("mqtt.host=tcp://127.0.0.1:1883").run(context -> {
            // The adapters are looked up by bean name, so renaming mqttInboundAdaptor or
            // mqttOutbound breaks this test.
            assertThat(context).hasSingleBean(MqttPahoClientFactory.class)
                    .hasBean("mqttInboundAdaptor")
                    .hasBean("mqttOutbound")
                    .hasSingleBean(MqttMessageTemplate.class);
            MqttConnectOptions options = context.getBean(MqttConnectOptions.class);
            assertThat(options.getServerURIs()).containsExactly("tcp://127.0.0.1:1883");
            // An unset username and password stay null rather than becoming empty values.
            assertThat(options.getUserName()).isNull();
            assertThat(options.getPassword()).isNull();
        });
    }

    @Test
    void connectOptionsCarryTheSettings() {
        // The comma-separated host splits into two server URIs, kept in the given order.
        contextRunner.withPropertyValues("mqtt.host=tcp://127.0.0.1:1883,tcp://localhost:1883",
                "mqtt.username=user", "mqtt.password=secret", "mqtt.timeout=5").run(context -> {
            MqttConnectOptions options = context.getBean(MqttConnectOptions.class);
            assertThat(options.getServerURIs()).containsExactly("tcp://127.0.0.1:1883", "tcp://localhost:1883");
            assertThat(options.getUserName()).isEqualTo("user");
            assertThat(options.getPassword()).isEqualTo("secret".toCharArray());
            // mqtt.timeout=5 replaces the default of 30 seconds as the connection timeout.
            assertThat(options.getConnectionTimeout()).isEqualTo(5);
            // MqttConfigProperties has no setting for keep-alive or reconnect, so the 90 seconds
            // and automatic reconnect are fixed by the auto-configuration.
            assertThat(options.getKeepAliveInterval()).isEqualTo(90);
            assertThat(options.isAutomaticReconnect()).isTrue();
        });
    }
}
