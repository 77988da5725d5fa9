/*
 * Runs while configuration classes are processed, before any bean is created, so it only adds bean
 * definitions. Spring passes in the environment and resource loader through the Aware setters
 * before registerBeanDefinitions builds its scanner from them. Each listener found has its topic,
 * bean class name and qos stored in the static MqttMessageListenerHolder, where getListener later
 * maps a received topic back to that class name.
 */
package cn.dalvilix.mqtt.config;

import cn.dalvilix.mqtt.annotation.EnableMqttListener;
import cn.dalvilix.mqtt.annotation.MqttListener;

import java.util.Map;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Scans the packages named by @EnableMqttListener (or, when none, the package of the class that
 * carries it) for @MqttListener classes, registers each as a bean unless one of that name exists,
 * and records its topic and qos in MqttMessageListenerHolder.
 */
public class MqttMessageListenerRegister implements ImportBeanDefinitionRegistrar, EnvironmentAware, ResourceLoaderAware {

    private Environment environment;

    private ResourceLoader resourceLoader;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attributes = importingClassMetadata.getAnnotationAttributes(EnableMqttListener.class.getName());
        String[] basePackages = (String[]) attributes.get("basePackages");
        if (basePackages.length == 0) {
            // For example, an importing class cn.dalvilix.mqtt.example.ExampleApplication yields
            // cn.dalvilix.mqtt.example, and the scan also covers its subpackages.
            basePackages = new String[]{ClassUtils.getPackageName(importingClassMetadata.getClassName())};
        }
        // false drops the default @Component filter, so only classes matched by the @MqttListener
        // filter below become candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment);
        scanner.setResourceLoader(resourceLoader);
        scanner.addIncludeFilter(new AnnotationTypeFilter(MqttListener.class));
        for (String basePackage : basePackages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                // Uses the naming of component scanning, so StatusListener becomes statusListener.
                String beanName = AnnotationBeanNameGenerator.INSTANCE.generateBeanName(candidate, registry);
                // If a definition with that name already exists, it is kept and the scanned
                // candidate is not registered over it.
                if (!registry.containsBeanDefinition(beanName)) {
                    registry.registerBeanDefinition(beanName, candidate);
                }
                // Reads topic and qos from the scanned metadata, so the listener class itself need
                // not be loaded here.
                MergedAnnotation<MqttListener> listener = ((AnnotatedBeanDefinition) candidate).getMetadata().getAnnotations().get(MqttListener.class);
                // Runs even when the bean was skipped above, so the topic is still recorded.
                MqttMessageListenerHolder.register(listener.getString("topic"), candidate.getBeanClassName(), listener.getInt("qos"));
            }
        }
    }
}
