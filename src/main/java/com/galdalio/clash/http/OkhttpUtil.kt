/*
 * Offers a single eagerly created OkhttpUtil through the companion's instace field.
 */
package com.galdalio.clash.http

class OkhttpUtil : OkHttpBase() {
    companion object {
        val instace = OkhttpUtil()
    }

}
