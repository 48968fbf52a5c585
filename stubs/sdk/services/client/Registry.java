// Stand-in for the map SDK's positioning internals: builds each client component once, subscribes to its connection state and hands it out. No native engine.
package sdk.services.client;

import android.content.Context;

import sdk.services.client.binding.Component;
import sdk.services.client.binding.ComponentHelper;

import java.util.HashMap;
import java.util.Map;

public class Registry implements ComponentHelper.Listener {

    public final Context context;
    public final Map<ComponentFactory<?>, Component> components = new HashMap<>();
    public final Map<ComponentFactory<?>, Boolean> connected = new HashMap<>();

    public Registry(Context context) {
        this.context = context;
    }

    public Component get(ComponentFactory<?> factory) {
        Component component;
        synchronized (this) {
            component = components.get(factory);
            if (component != null) {
                return component;
            }
            component = factory.create(context, null);
            components.put(factory, component);
        }
        component.subscribe(this);
        return component;
    }

    public synchronized boolean isConnected(ComponentFactory<?> factory) {
        return Boolean.TRUE.equals(connected.get(factory));
    }

    public void release() {
        Component[] all;
        synchronized (this) {
            all = components.values().toArray(new Component[0]);
            components.clear();
            connected.clear();
        }
        for (Component component : all) {
            component.release();
        }
    }

    @Override
    public synchronized void connected(ComponentFactory<?> factory) {
        connected.put(factory, Boolean.TRUE);
    }

    @Override
    public synchronized void disconnected(ComponentFactory<?> factory) {
        connected.put(factory, Boolean.FALSE);
    }

    @Override
    public synchronized void failed(ComponentFactory<?> factory) {
        connected.put(factory, Boolean.FALSE);
    }
}
