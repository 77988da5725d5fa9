/*
 * Starts a Spring Boot application with @MqttListener scanning turned on and, once the context is
 * up, publishes each command-line argument to example/app/status. StatusListener receives them
 * because its pattern example/+/status matches that topic.
 */
package cn.dalvilix.mqtt.example;

import cn.dalvilix.mqtt.annotation.EnableMqttListener;
import cn.dalvilix.mqtt.gateway.MqttMessageTemplate;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Sends each program argument to example/app/status; StatusListener prints what arrives.
 */
@SpringBootApplication
@EnableMqttListener
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner sendArguments(MqttMessageTemplate mqttMessageTemplate) {
        return args -> {
            for (String payload : args) {
                // Payload comes first and topic second; with no arguments nothing is sent.
                mqttMessageTemplate.send(payload, "example/app/status");
            }
        };
    }
}
