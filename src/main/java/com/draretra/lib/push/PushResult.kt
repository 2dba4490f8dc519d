/*
 * One provider's token outcome, where code 0 marks success and request uses -1 for failures.
 */
package com.draretra.lib.push

class PushResult(
    var code: Int = 0,

    val message: String? = null,

    /**
     * 推送厂商类型
     */
    val type: Int = 0,

    /**
     * 推送厂商对应的token
     */
    var token: String?,


) {

    fun isSuccess(): Boolean {
        return code == 0
    }
}
