/*
 * Runtime annotation for a type. It imports MqttMessageListenerRegister into the Spring context
 * and carries a list of base packages that defaults to empty.
 */
package cn.dalvilix.mqtt.annotation;

import cn.dalvilix.mqtt.config.MqttMessageListenerRegister;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.TYPE)
@Import(MqttMessageListenerRegister.class)
public @interface EnableMqttListener {

    String[] basePackages() default {};

}
