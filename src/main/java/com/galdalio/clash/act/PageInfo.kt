package com.galdalio.clash.act

/** The paged lists in act/ use the main screen's page counter. */
typealias PageInfo = NewMainActivity.PageInfo
