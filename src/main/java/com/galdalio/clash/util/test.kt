/*
 * Holds a variant domain extractor that matches any domain with an optional port and strips the
 * port. A main prints the domain parsed from a sample proxy log line.
 */
package com.galdalio.clash.util

class test {


    fun getDomainNameFromString(log: String): String? {
        // 正则表达式用于匹配域名
        val regex = """([a-zA-Z0-9.-]+)\.([a-zA-Z]{2,6})(:[0-9]{1,5})?""".toRegex()
        val matchResult = regex.find(log)
        // 返回匹配到的域名部分（去除端口号）
        return matchResult?.value?.substringBefore(":")
    }

    fun main() {
        val logString = "[TCP] 127.0.0.1:43132 --> uxip.meizu.com:80 match GeoIP(cn) using DIRECT"
        val domain = getDomainNameFromString(logString)

        println("域名: $domain")  // 输出: 域名: uxip.meizu.com
    }
}
