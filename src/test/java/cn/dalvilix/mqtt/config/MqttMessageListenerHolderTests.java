/*
 * Registers patterns directly in the static, shared MqttMessageListenerHolder, so each test uses
 * its own topic prefixes to keep the other test's registrations out of its lookups.
 */
package cn.dalvilix.mqtt.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * The rules by which a received topic is mapped back to its registered listener.
 */
class MqttMessageListenerHolderTests {

    @Test
    void exactAndWildcardTopicsMapBackToTheirListenerAndOthersToNone() {
        MqttMessageListenerHolder.register("exact/topic", "exact", 0);
        MqttMessageListenerHolder.register("plus/+/status", "plus", 0);
        // # matches any remaining levels, including none, so hash/a/b and plain hash both map
        // here.
        MqttMessageListenerHolder.register("hash/#", "hash", 0);
        assertThat(MqttMessageListenerHolder.getListener("exact/topic")).isEqualTo("exact");
        assertThat(MqttMessageListenerHolder.getListener("plus/42/status")).isEqualTo("plus");
        assertThat(MqttMessageListenerHolder.getListener("hash/a/b")).isEqualTo("hash");
        assertThat(MqttMessageListenerHolder.getListener("hash")).isEqualTo("hash");
        // + covers one level only and the last level must still equal status, so plus/42/other
        // gives null.
        assertThat(MqttMessageListenerHolder.getListener("plus/42/other")).isNull();
        // an exact pattern beside a "+" level is reached when the "+" path has no listener
        MqttMessageListenerHolder.register("sibling/+/c", "plus", 0);
        MqttMessageListenerHolder.register("sibling/b/d", "exact", 0);
        // Trace: for sibling/b/d the + branch offers only c, so lookup moves on to the exact b
        // branch and finds d there.
        assertThat(MqttMessageListenerHolder.getListener("sibling/b/d")).isEqualTo("exact");
        assertThat(MqttMessageListenerHolder.getListener("sibling/b/c")).isEqualTo("plus");
    }

    @Test
    void firstRegistrationWinsAndBlankNamesAreIgnored() {
        MqttMessageListenerHolder.register("first/topic", "first", 1);
        // The second registration for first/topic is dropped, both its name and its qos of 2.
        MqttMessageListenerHolder.register("first/topic", "second", 2);
        MqttMessageListenerHolder.register("blank/topic", " ", 0);
        assertThat(MqttMessageListenerHolder.getListener("first/topic")).isEqualTo("first");
        assertThat(MqttMessageListenerHolder.getQoss()).containsEntry("first/topic", 1);
        assertThat(MqttMessageListenerHolder.getListeners()).doesNotContainKey("blank/topic");
    }
}
