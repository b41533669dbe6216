package com.dortelin.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 倒计时到点闹钟（TimerCore 的 deadlinePI）的接收者：把 TimerCore 推进到当前时刻，
 * 计时服务或进程被停掉时本轮仍按时完成。
 */
class DeadlineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TimerCore.tick()
    }
}
