// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates publishers. A published message is appended, as the object given, to an in-memory
 * queue per queue name; {@link #getMessages(String)} reads a queue back (the host prints these,
 * tests check them). No consumer runs.
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    protected MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * @param region the app region of the queue (e.g. "sit"); not part of the queue's identity here
     * @param queue  the queue name
     */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new LocalPublisher(queue);
    }

    /** A snapshot of the messages published to the queue so far, oldest first. */
    public static List<Object> getMessages(String queue) {
        List<Object> q = QUEUES.get(queue);
        if (q == null) {
            return Collections.emptyList();
        }
        synchronized (q) {
            return new ArrayList<>(q);
        }
    }

    /** The names of the queues that got messages. */
    public static List<String> getQueueNames() {
        return new ArrayList<>(QUEUES.keySet());
    }

    private static final class LocalPublisher implements MessagePublisher {
        private final String queue;
        private volatile boolean closed;

        LocalPublisher(String queue) {
            this.queue = queue;
        }

        @Override
        public void publish(Object message) {
            if (closed) {
                throw new IllegalStateException("publisher of queue " + queue + " is closed");
            }
            List<Object> q = QUEUES.computeIfAbsent(queue, k -> new ArrayList<>());
            synchronized (q) {
                q.add(message);
            }
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
