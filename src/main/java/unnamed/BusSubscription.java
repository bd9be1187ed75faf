/*
 * Ties one observer to one message type on the bus: deliver forwards only instances of type, and
 * clearing the observer also drops the subscription from the bus.
 */
package unnamed;

import androidx.lifecycle.Observer;

/**
 * One subscription on the MessageBus. setObserver(null) ends it.
 */
public final class BusSubscription {
    public final MessageBus bus;
    public final Class<?> type;
    public volatile Observer observer;

    public BusSubscription(MessageBus bus, Class<?> type, Observer<?> observer) {
        this.bus = bus;
        this.type = type;
        this.observer = observer;
    }

    public void setObserver(Observer<?> observer) {
        this.observer = observer;
        if (observer == null) {
            bus.subscriptions.remove(this);
        }
    }

    @SuppressWarnings("unchecked")
    public void deliver(Object message) {
        // The volatile field is read once, so a concurrent setObserver(null) cannot null it
        // between the check and the call.
        Observer current = observer;
        if (current != null && type.isInstance(message)) {
            current.onChanged(message);
        }
    }
}
