/*
 * Stand-in for the platform's message queue: keeps every published message per region and queue, in
 * order, where a try or test reads it, and writes each to the web app's log.
 */
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
    private static final Log LOGGER = LogFactory.getLog(MQFactory.class);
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
                LOGGER.info("message to " + region + "/" + queue + ": " + message);
            }

            @Override
            public void close() {
                // nothing held open
            }
        };
    }
}
