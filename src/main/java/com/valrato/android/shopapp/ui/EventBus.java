/*
 * Routes UI events from senders to listener objects registered per event type, with two modes:
 * while active, a broadcast is delivered at once; while passive, it is queued and replayed in
 * order by the next switch to active mode. The bus starts passive, so callers must call
 * toActiveMode before any event reaches a listener. Listener sets hold clients only weakly, so a
 * client that nothing else references can drop out without being unregistered. Once trapped, every
 * further broadcast throws.
 */
package com.valrato.android.shopapp.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class EventBus {
    public enum EventType {
        ITEM_DETAILS_THUMB_TYPE_CHANGED,
        ACTION_BAR_TARGET_CHANGE,
        ACTION_BAR_TARGET_DETAILS_CHANGE,
        CART_TIMER_CHANGE,
        REPLACE_COUPON,
        PURCHASE_SUCCESSFUL,
        AUTO_SHOW_NAV_DRAWER,
        PAYPAL_SERVICE_RESPONDED,
        SELL_MODAL_CHOOSER_RESULT,
        SELL_MODAL_LEARN_PAGE_SELL_BUTTON,
        CHECKOUT_RESULT
    }

    public interface EventBusClient {
        void onEvent(EventType eventType, Object... args);
    }

    /**
     * Stores one queued broadcast so toActiveMode can deliver it later with its original type and
     * arguments.
     */
    private class DelayedEvent {
        final EventBus bus;

        EventType type;
        Object[] args;

        DelayedEvent(EventBus bus, EventType type, Object[] args) {
            this.bus = bus;
            this.type = type;
            this.args = args;
        }
    }


    /**
     * The constructor puts a set here for every EventType, so a lookup by any non-null type never
     * returns null; each set is backed by a WeakHashMap, so registering does not keep a client
     * alive.
     */
    private Map<EventType, Set<EventBusClient>> eventListeners;
    private UIManager uiManager;

    /**
     * Starts false, so anything broadcast before toActiveMode is queued rather than lost.
     */
    boolean isActive;
    boolean isTrap = false;

    ArrayList<DelayedEvent> delayedEvents;

    public EventBus(UIManager uiManager) {
        this.uiManager = uiManager;
        eventListeners = new HashMap<EventType, Set<EventBusClient>>(EventType.values().length);
        for (EventType eventType : EventType.values()) {
            eventListeners.put(eventType, Collections.newSetFromMap(new WeakHashMap<EventBusClient, Boolean>()));
        }
        isActive = false;
        delayedEvents = new ArrayList<DelayedEvent>();
    }

    public void registerEventBusClientFor(EventType eventType, EventBusClient client) {
        synchronized (eventListeners) {
            Set<EventBusClient> eventListenerSet = eventListeners.get(eventType);

            eventListenerSet.add(client);
        }
    }

    public boolean unregisterEventBusClientFor(EventType eventType, EventBusClient client) {
        synchronized (eventListeners) {
            Set<EventBusClient> eventListenerSet = eventListeners.get(eventType);

            return eventListenerSet.remove(client);
        }
    }

    public synchronized void broadcastEvent(EventType eventType, Object... args) {
        if (isTrap) {
            throw new IllegalStateException("EventBus was booby trapped");
        }

        if (isActive) {
            doBroadcast(eventType, args);
        } else {
            delayedEvents.add(new DelayedEvent(this, eventType, args));
        }
    }

    private void doBroadcast(EventType eventType, Object... args) {
        synchronized (eventListeners) {
            // Delivery works on an array snapshot, so a listener that registers or unregisters
            // during its callback on the same thread changes the live set without disturbing this
            // loop.
            EventBusClient[] eventListenerSet = eventListeners.get(eventType).toArray(new EventBusClient[0]);

            for (EventBusClient client : eventListenerSet) {
                client.onEvent(eventType, args);
            }
        }
    }

    synchronized void toActiveMode() {
        if (! isActive) {
            DelayedEvent[] delayedEventArr = new DelayedEvent[0];
            // A listener that broadcasts during replay re-enters broadcastEvent on the same thread
            // while isActive is still false, so its event is queued; the loop repeats until
            // nothing is left. Example: replaying A makes a listener broadcast B, so B is queued
            // and delivered on the second pass.
            while (delayedEvents.size() > 0) {
                DelayedEvent[] pendingEvents = delayedEvents.toArray(delayedEventArr);
                delayedEvents.clear();
                for (DelayedEvent delayedEvent : pendingEvents) {
                    doBroadcast(delayedEvent.type, delayedEvent.args);
                }
            }

            // Set only after the queue is empty, so replayed events keep their order ahead of new
            // ones.
            isActive = true;
        }
    }

    synchronized void toPassiveMode() {
        if (isActive) {
            // From here on, broadcasts queue again until the next toActiveMode.
            isActive = false;
        }
    }

    /**
     * Nothing resets the flag, so every later broadcastEvent throws IllegalStateException,
     * whatever the mode.
     */
    public void beATrap() {
        isTrap = true;
    }
}
