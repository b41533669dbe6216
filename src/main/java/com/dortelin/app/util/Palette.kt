/*
 * A fixed table of ARGB colours picked by index with wraparound, plus a separate inbox colour.
 */
package com.dortelin.app.util

/** 配色板：按下标循环取色 */
object Palette {
    val colors = intArrayOf(
        -3712187, -2522332, -3562969, -11760566, -12615826,
        -12878376, -9675545, -4762482, -11086884, -2041753,
        -13294679, -5866038, -7244741, -6823833, -5692601,
        -12335205, -6478150, -7231942, -3506809, -13331027,
    )

    /**
     * mod, unlike %, keeps the result non-negative. With 20 colours, index 20 maps to 0 and -1
     * maps to the last colour.
     */
    fun colorAt(index: Int): Int = colors[index.mod(colors.size)]

    /** 内置"收集箱"颜色 */
    const val INBOX = -8751764
}
