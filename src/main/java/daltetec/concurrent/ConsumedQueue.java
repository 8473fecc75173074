package daltetec.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

/**
 * A queue of items handed one by one to the consumer by a fixed number of daemon threads.
 */
public class ConsumedQueue<T> {

    private final ExecutorService consumers;
    private final Consumer<T> consumer;
    private final Logger logger;

    public ConsumedQueue(int consumerCount, Consumer<T> consumer, String threadNameFormat, Logger logger) {
        AtomicInteger threadNo = new AtomicInteger();
        this.consumers = Executors.newFixedThreadPool(consumerCount, r -> {
            Thread t = new Thread(r, String.format(threadNameFormat, threadNo.incrementAndGet()));
            t.setDaemon(true);
            return t;
        });
        this.consumer = consumer;
        this.logger = logger;
    }

    public void enqueue(T item) {
        consumers.execute(() -> {
            try {
                consumer.accept(item);
            } catch (Throwable t) {
                logger.error("Queue consumer failed", t);
            }
        });
    }

    /** Drops the waiting items and interrupts the running ones. */
    public void shutdownNow() {
        consumers.shutdownNow();
    }
}
