// Stand-in for Microsoft's Speech SDK and its cloud service: the listeners of one event of a
// recognizer or synthesizer.
package com.microsoft.cognitiveservices.speech.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventHandlerImpl<T> {

    private final List<EventHandler<T>> handlers = new CopyOnWriteArrayList<>();

    public void addEventListener(EventHandler<T> handler) {
        handlers.add(handler);
    }

    public void removeEventListener(EventHandler<T> handler) {
        handlers.remove(handler);
    }

    /**
     * Calls every listener in the order they were added. A listener that throws doesn't keep the
     * others, or the recognizer's thread, from going on.
     */
    public void fireEvent(Object sender, T eventArgs) {
        for (EventHandler<T> handler : handlers) {
            try {
                handler.onEvent(sender, eventArgs);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
