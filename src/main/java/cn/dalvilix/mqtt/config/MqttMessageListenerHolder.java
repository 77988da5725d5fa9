/*
 * Keeps a static, process-wide registry of MQTT subscriptions. For each subscription topic it
 * holds the listener class name and QoS, plus a tree of topic levels, and register fills all
 * three. MqttAutoConfiguration reads the maps to subscribe. For each received message it calls
 * getListener, which walks the tree to turn the concrete topic back into the pattern it was
 * subscribed under.
 */
package cn.dalvilix.mqtt.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

public class MqttMessageListenerHolder {

    /**
     * Maps a subscription pattern to a listener class name; the inbound handler loads the class by
     * this name.
     */
    private static Map<String, String> listeners = new ConcurrentHashMap<>();
    private static Map<String, Integer> qoss = new ConcurrentHashMap<>();
    /**
     * The root node has no level name; its children are the first levels of all registered topics.
     */
    private static TopicSubscribeTree tree = new TopicSubscribeTree();

    public static void register(String topic, String listenerName, int qos) {
        if (!StringUtils.hasText(listenerName)) {
            return;
        }
        // putIfAbsent keeps the first registration, so a second listener for the same pattern is
        // ignored instead of replacing it.
        listeners.putIfAbsent(topic, listenerName);
        qoss.putIfAbsent(topic, qos);
        insertTree(topic, qos);
    }

    public static String getListener(String topic) {
        return listeners.get(translateSubscribeName(topic, tree, new StringBuilder()));
    }

    /**
     * The map itself is returned, not a copy, so changes made through it affect later lookups.
     */
    public static Map<String, String> getListeners() {
        return listeners;
    }

    public static Map<String, Integer> getQoss() {
        return qoss;
    }

    private static void insertTree(String topic, int qos) {
        TopicSubscribeTree cur = tree;
        // For example, "dev/+/status" becomes the chain dev → + → status, reusing any nodes
        // already created by earlier topics.
        String[] levels = topic.split("/");
        for (int i = 0; i < levels.length; i++) {
            String level = levels[i];
            // Child maps are created lazily, and translateSubscribeName treats a null map as a
            // leaf.
            if (null == cur.getChild()) {
                cur.setChild(new ConcurrentHashMap<>());
                TopicSubscribeTree newTree = new TopicSubscribeTree();
                newTree.setLevelName(level);
                cur.getChild().put(level, newTree);
                cur = newTree;
            } else {
                if (cur.getChild().containsKey(level)) {
                    cur = cur.getChild().get(level);
                    continue;
                } else {
                    TopicSubscribeTree newTree = new TopicSubscribeTree();
                    newTree.setLevelName(level);
                    cur.getChild().put(level, newTree);
                    cur = newTree;
                }
            }
            if (levels.length - 1 == i) {
                cur.setQos(qos);
            }
        }
    }

    /**
     * Maps a received topic to the registered subscription pattern (with "+" / "#" wildcards).
     */
    private static String translateSubscribeName(String topic, TopicSubscribeTree cur, StringBuilder sb) {
        // The walk ends at a node without children, or at a level with no node, which leaves a
        // pattern that no listener has; any levels of the received topic left over are not compared.
        while (null != cur && null != cur.child){
            // When no levels are left in the received topic, a trailing wildcard still matches.
            // For example, with "dev/#" registered, "dev" resolves to "dev/#".
            if (!StringUtils.hasText(topic)) {
                if (cur.child.containsKey("#")) {
                    sb.append("/#");
                } else if (cur.child.containsKey("+")) {
                    sb.append("/+");
                }
                return sb.toString();
            }
            if (0 != sb.length()) {
                sb.append("/");
            }
            int firstIndex = topic.indexOf("/");
            String level = firstIndex >= 0 ? topic.substring(0, firstIndex) : topic;
            String nextTopic = topic.contains("/") ? topic.substring(topic.indexOf("/") + 1) : null;
            // "+" takes precedence over "#", which takes precedence over the exact name, e.g. with
            // "dev/+/status" registered, "dev/42/status" resolves to "dev/+/status"; when the "+"
            // path leads to no listener, "#" or the exact name is tried instead.
            if (cur.child.containsKey("+")) {
                // The copy of sb keeps a failed "+" attempt from leaving text in the path being
                // built.
                String plus = translateSubscribeName(nextTopic, cur.child.get("+"), new StringBuilder(sb).append("+"));
                if (listeners.containsKey(plus)) {
                    return plus;
                }
            }
            // A "#" takes in all remaining levels, so the pattern is returned without checking
            // listeners.
            if (cur.child.containsKey("#")) {
                sb.append("#");
                return sb.toString();
            } else {
                sb.append(level);
                topic = nextTopic;
                cur = cur.child.get(level);
            }
        }
        return sb.toString();
    }

    /**
     * One node per topic level; child is keyed by level name, including the literal "+" and "#".
     */
    private static class TopicSubscribeTree{

        private String levelName;

        private Map<String, TopicSubscribeTree> child;

        private Integer qos;

        public String getLevelName() {
            return levelName;
        }

        public void setLevelName(String levelName) {
            this.levelName = levelName;
        }

        public Map<String, TopicSubscribeTree> getChild() {
            return child;
        }

        public void setChild(Map<String, TopicSubscribeTree> child) {
            this.child = child;
        }

        public Integer getQos() {
            return qos;
        }

        public void setQos(Integer qos) {
            this.qos = qos;
        }
    }
}
