/*
 * Base for named data models sent to a watch. Each provider keeps the senders registered on it
 * and, when notified, asks every sender to send the provider itself.
 */
package com.zendelix.showcase.wear.handlers;

import android.content.Context;

import com.zendelix.showcase.wear.ModelSender;

import java.util.ArrayList;
import java.util.List;

public abstract class WearDataProvider {
    protected String name;

    public String getName() {
        return name;
    }

    /**
     * Senders are called in the order they were added; adding the same one twice makes it send
     * twice.
     */
    protected List<ModelSender> listeners = new ArrayList<ModelSender>();

    public WearDataProvider(String name) {
        this.name = name;
    }

    public void addListener(ModelSender handler){
        listeners.add(handler);
    }

    protected void notifyListeners(){
        for (ModelSender ls : listeners) {
            ls.sendModel(this);
        }
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public byte[] getPayload(Context ctx){
        return null;
    }
}
