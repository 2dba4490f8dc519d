/*
 * Provides the HMS push channel, which is chosen on EMUI devices and fetches its token with a
 * direct call inside the suspend request. A failed token call comes back as a PushResult carrying
 * the API status code instead of as an exception.
 */
package com.draretra.lib.push.hw

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException

class HWPush : IPush(TYPE.toByte()) {
    companion object {
        const val TAG = "HWPush"
        const val TYPE = 6
    }
    override fun guessConditional(context: Context, areaCode: String?): Boolean{
        return RomUtil.isEmui()
    }

    override suspend fun request(context: Context): PushResult {
        return try {
            val json = PushManager.instance.getPushConfig("huawei");
            // APP_ID comes from the "huawei" config, and a null config passes a null app id.
            val token = HmsInstanceId.getInstance(context).getToken(json?.optString("APP_ID"), "HCM")
            LogUtils.i(TAG,"get token:$token")
            PushResult(0,null,TYPE,token)
        }catch (e: ApiException){
            LogUtils.e(TAG,"get token failed",e)
            PushResult(code = e.statusCode, type =  TYPE, message = e.message, token = null)
        }
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val result = LinkedHashMap<String,String>()
        if(bundle != null){
            for(key in bundle.keySet()){
                // Each value is converted to text, so a null value is stored as the string "null"
                // and keys keep the bundle's iteration order.
                result[key] = bundle[key].toString()
            }
        }
        return result
    }
}
