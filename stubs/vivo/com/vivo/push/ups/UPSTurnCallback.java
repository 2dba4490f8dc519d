// Stand-in for vivo's UPS turn-on callback.
package com.vivo.push.ups;

public interface UPSTurnCallback {
    void onResult(TokenResult result);
}
