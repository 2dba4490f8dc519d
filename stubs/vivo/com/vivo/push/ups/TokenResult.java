// Stand-in for vivo's UPS result: a return code (0 is success) and the token.
package com.vivo.push.ups;

public class TokenResult {
    private final int returnCode;
    private final String token;

    TokenResult(int returnCode, String token) {
        this.returnCode = returnCode;
        this.token = token;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getToken() {
        return token;
    }
}
