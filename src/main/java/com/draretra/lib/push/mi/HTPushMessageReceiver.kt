/*
 * Receives MiPush SDK callbacks and keeps the latest message content, topic, alias, account,
 * registration id and accept-time window in instance fields. Message callbacks and command results
 * only update those fields. The registration result is the one path that reports out, turning the
 * SDK outcome into a PushResult for PushManager. Only results whose code is 0 change the stored
 * command state, and failed commands leave the fields as they were.
 */
package com.draretra.lib.push.mi

import android.content.Context
import android.text.TextUtils

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class HTPushMessageReceiver : PushMessageReceiver() {
    /**
     * Set from the first command argument when a register command succeeds.
     */
    private var mRegId: String? = null
    private val mResultCode = -1L
    private var mReason: String? = null
    private var mCommand: String? = null
    private var mMessage: String? = null
    private var mTopic: String? = null
    private var mAlias: String? = null
    /**
     * Start and end of the accept-time window, taken from the first and second command arguments.
     */
    private var mStartTime: String? = null
    private var mEndTime: String? = null
    private var mUserAccount: String? = null

    companion object{
        const val TAG = "HTPushMessageReceiver"
    }

    /**
     * Stores the content, then only the first non-empty value of topic, alias and user account,
     * checked in that order, so a message carrying both a topic and an alias updates mTopic alone.
     * The click and arrival callbacks below repeat exactly this logic.
     */
    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage) {
        mMessage = message.content
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage) {
        mMessage = message.content
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage) {
        mMessage = message.content
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    /**
     * Dispatches on the command name, and any command not matched here, like any non-zero result
     * code, changes nothing.
     */
    override fun onCommandResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val arguments = message.commandArguments
        // Missing arguments become null: with one argument, cmdArg1 is set and cmdArg2 is null,
        // and with none both are null.
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        val cmdArg2 = if (arguments != null && arguments.size > 1) arguments[1] else null
        if ("register" == command) {
            if (message.resultCode == 0L) {
                mRegId = cmdArg1
            }
        } else if ("set-alias" == command) {
            if (message.resultCode == 0L) {
                mAlias = cmdArg1
            }
        } else if ("unset-alias" == command) {
            if (message.resultCode == 0L) {
                mAlias = cmdArg1
            }
        } else if ("subscribe-topic" == command) {
            if (message.resultCode == 0L) {
                mTopic = cmdArg1
            }
        } else if ("unsubscibe-topic" == command) {
            if (message.resultCode == 0L) {
                mTopic = cmdArg1
            }
        } else if ("accept-time" == command) {
            // accept-time is the only command that uses two arguments.
            if (message.resultCode == 0L) {
                mStartTime = cmdArg1
                mEndTime = cmdArg2
            }
        }
    }

    /**
     * Only the register command is handled here, and each outcome of it, success or failure, is
     * reported to PushManager.
     */
    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val arguments = message.commandArguments
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        val cmdArg2 = if (arguments != null && arguments.size > 1) arguments[1] else null
        if ("register" == command) {
            if (message.resultCode == 0L) {
                // The id is stored before the emptiness check, so an empty id still overwrites any
                // earlier one.
                mRegId = cmdArg1
                // A success code with an empty registration id is still reported as a failure,
                // with code -1 and the SDK reason.
                if (!TextUtils.isEmpty(mRegId)) {
                    LogUtils.i(TAG,"onReceiveRegisterResult succ token:$mRegId")
                    PushManager.instance.onTokenResult(PushResult(token = mRegId, type = MiPush.TYPE))
                }else{
                    val log = "code:${message.resultCode},message:${message.reason}"
                    LogUtils.w(TAG,"onReceiveRegisterResult failure reason:$log")
                    PushManager.instance
                        .onTokenResult(PushResult(code = -1, type = MiPush.TYPE, message = message.reason, token = null))
                }
            }else{
                val log = "code:${message.resultCode},message:${message.reason}"
                LogUtils.w(TAG,"onReceiveRegisterResult failure reason:$log")
                // The Long result code is narrowed with toInt(), which keeps only its low 32 bits,
                // so a code outside the Int range would not pass through unchanged.
                PushManager.instance.onTokenResult(PushResult(code = message.resultCode.toInt(), type = MiPush.TYPE, message = message.reason, token = null))
            }
        }

    }
}
