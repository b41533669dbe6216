/*
 * Opens system settings screens. openStartupManager tries vendor startup-management activities in
 * a fixed order and reports whether one launched, while openAppDetails opens this app's details
 * page. Both add FLAG_ACTIVITY_NEW_TASK so they can start from a non-Activity context, and both
 * swallow every Throwable.
 */
package com.dortelin.app.util

import android.content.ComponentName
import android.content.Context

/** 华为（EMUI / HarmonyOS）专属辅助：自启动管理入口 + 应用详情 */
object HuaweiPerms {

    /** 尝试打开华为手机管家的自启动管理页。返回是否成功启动 Intent，失败时返回 false */
    fun openStartupManager(context: Context): Boolean {
        val pm = context.packageManager
        val candidates = listOf(
            ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
            ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupAppControlActivity",
            ),
        )
        for (comp in candidates) {
            try {
                // getActivityInfo throws when the component is absent, so a missing candidate is
                // skipped before startActivity is tried.
                pm.getActivityInfo(comp, 0)
                context.startActivity(
                    android.content.Intent()
                        .setComponent(comp)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                // This stops at the first candidate that launches. False is returned only after
                // every candidate has failed.
                return true
            } catch (_: Throwable) { continue }
        }
        return false
    }

    /** 打开本应用的系统设置详情页 */
    fun openAppDetails(context: Context) {
        try {
            // A "package:" URI holding this app's package name selects its details page.
            context.startActivity(
                android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.fromParts("package", context.packageName, null),
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) { /* ignore */ }
    }
}
