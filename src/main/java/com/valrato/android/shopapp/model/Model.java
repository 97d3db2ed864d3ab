/*
 * Base for models: holds the PersistentSettings for subclasses and keeps listeners as WeakHashMap
 * keys, so a listener not referenced elsewhere can be collected and silently dropped.
 */
package com.valrato.android.shopapp.model;

import java.util.WeakHashMap;

public class Model {

    protected final PersistentSettings context;

    private final WeakHashMap<ModelListener, Boolean> listeners;

    public Model(PersistentSettings context) {
        this.context = context;
        listeners = new WeakHashMap<>();
    }

    public void addListener(ModelListener listener) {
        listeners.put(listener, Boolean.TRUE);
    }

    public boolean removeListener(ModelListener listener) {
        return listeners.remove(listener) != null;
    }

    protected void notifyListeners(ModelEvent event) {
        // The snapshot lets a listener add or remove listeners during dispatch.
        ModelListener[] copyList = listeners.keySet().toArray(new ModelListener[0]);
        for (ModelListener listener : copyList) {
            listener.onModelChange(this, event);
        }
    }


}
