package unnamed;

import androidx.lifecycle.Observer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's message bus. post() hands a message to every subscription whose type the message is an
 * instance of, synchronously on the posting thread; receivers that need the main thread re-post
 * the work themselves.
 */
public final class MessageBus {
    public static final MessageBus instance = new MessageBus();

    public final CopyOnWriteArrayList<BusSubscription> subscriptions = new CopyOnWriteArrayList<>();

    public static <T> BusSubscription subscribe(Class<T> type, Observer<? super T> observer) {
        BusSubscription subscription = new BusSubscription(instance, type, observer);
        instance.subscriptions.add(subscription);
        return subscription;
    }

    public void post(Object message) {
        for (BusSubscription subscription : subscriptions) {
            subscription.deliver(message);
        }
    }
}
