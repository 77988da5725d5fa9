package cn.dalvilix.mqtt.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The mqtt.* settings read by MqttAutoConfiguration.
 */
@ConfigurationProperties(prefix = "mqtt")
public class MqttConfigProperties {

    /**
     * One or more broker URIs separated by commas, e.g. tcp://127.0.0.1:1883.
     */
    private String host;

    private String username;

    private String password;

    /**
     * Connection timeout in seconds.
     */
    private int timeout = 30;

    /**
     * Completion timeout of the inbound adapter in milliseconds.
     */
    private long completionTimeout = 30000;

    /**
     * Client id prefixes; they must differ, as both client ids end in the same epoch second.
     */
    private String inboundClientPrefix = "mqtt-inbound-";

    private String outboundClientPrefix = "mqtt-outbound-";

    /**
     * Topic of messages sent without one.
     */
    private String defaultTopic = "default";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getCompletionTimeout() {
        return completionTimeout;
    }

    public void setCompletionTimeout(long completionTimeout) {
        this.completionTimeout = completionTimeout;
    }

    public String getInboundClientPrefix() {
        return inboundClientPrefix;
    }

    public void setInboundClientPrefix(String inboundClientPrefix) {
        this.inboundClientPrefix = inboundClientPrefix;
    }

    public String getOutboundClientPrefix() {
        return outboundClientPrefix;
    }

    public void setOutboundClientPrefix(String outboundClientPrefix) {
        this.outboundClientPrefix = outboundClientPrefix;
    }

    public String getDefaultTopic() {
        return defaultTopic;
    }

    public void setDefaultTopic(String defaultTopic) {
        this.defaultTopic = defaultTopic;
    }
}
