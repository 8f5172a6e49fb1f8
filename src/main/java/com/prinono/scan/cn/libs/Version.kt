package com.prinono.scan.cn.libs

/**
 * Dotted version compared part by part as numbers, so "1.10" > "1.9". Missing and non-numeric
 * parts count as 0, so "1.2" == "1.2.0".
 */
class Version(private val version: String) : Comparable<Version> {

    private fun parts(): List<Long> = version.split(".").map { it.trim().toLongOrNull() ?: 0L }

    override fun compareTo(other: Version): Int {
        val a = parts()
        val b = other.parts()
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0L }.compareTo(b.getOrElse(i) { 0L })
            if (diff != 0) return diff
        }
        return 0
    }
}
