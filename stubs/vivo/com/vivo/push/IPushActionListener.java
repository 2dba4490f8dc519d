// Stand-in for vivo Push's action listener: the state that an action ends in (0 is success).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
