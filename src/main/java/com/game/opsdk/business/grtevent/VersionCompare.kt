package com.game.opsdk.business.grtevent

/**
 * 比较 "1.2.10" 形式的版本号：逐段按数字比较，缺省段记 0，段内非数字部分忽略。
 * 返回负数 / 0 / 正数，表示 [a] 小于 / 等于 / 大于 [b]。
 */
fun compareVersionStrings(a: String, b: String): Int {
    val left = a.trim().split('.')
    val right = b.trim().split('.')
    for (i in 0 until maxOf(left.size, right.size)) {
        val l = left.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
        val r = right.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
        if (l != r) return l.compareTo(r)
    }
    return 0
}
