/*
 * Access-control choice kept by ServiceStore; an unknown stored name reads as AcceptAll.
 */
package com.pelvarel.vpn.service.model

enum class AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected
}
