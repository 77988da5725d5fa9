package cn.dalvilix.mqtt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 监听类注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ElementType.TYPE})
public @interface MqttListener {

    /**
     * To listen topic.
     *
     * @return MQTT topic.
     */
    String topic();


    /**
     * To listen topic`s qos.
     *
     * @return MQTT topic qos.
     */
    int qos() default 1;

}
