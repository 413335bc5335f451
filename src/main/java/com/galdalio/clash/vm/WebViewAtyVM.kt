/*
 * Empty view model for the web view screen, adding nothing to PublicViewMode.
 */
package com.galdalio.clash.vm

import com.galdalio.clash.base.PublicViewMode

class WebViewAtyVM : PublicViewMode()
