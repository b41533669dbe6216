package com.dortelin.app.util

import kotlin.math.roundToInt

/** 占比文案：total≤0 或 part 为 0 为 0%，不足 1% 显示 <1%，其余四舍五入 */
fun percentText(part: Int, total: Int): String {
    if (total <= 0) return "0%"
    // Double maths, so part × 100 cannot overflow Int. For example, 1/300 → "<1%" and 2/3 → "67%".
    val pct = part * 100.0 / total
    return if (pct > 0.0 && pct < 1.0) "<1%" else "${pct.roundToInt()}%"
}
