// Stand-in for Microsoft's Speech SDK and its cloud service: a listener of one kind of event.
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
