package com.galdalio.clash.listener

/** Result of a host-list lookup: suc() once the list is stored, err() on failure. */
interface AsyncCallback {
    fun suc()
    /**
     * SplashHelper treats err() as the cue to try the next host source.
     */
    fun err()
}
