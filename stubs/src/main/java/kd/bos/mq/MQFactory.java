/*
 * Stand-in for the platform's message queue: keeps every published message per region and queue, in
 * order, where a try or test reads it.
 */
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<String>> QUEUES = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public static List<String> getMessages(String region, String queue) {
        return QUEUES.computeIfAbsent(region + "/" + queue, key -> new CopyOnWriteArrayList<>());
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<String> messages = getMessages(region, queue);
        return new MessagePublisher() {
            @Override
            public void publish(String message) {
                messages.add(message);
            }

            @Override
            public void close() {
                // nothing held open
            }
        };
    }
}
