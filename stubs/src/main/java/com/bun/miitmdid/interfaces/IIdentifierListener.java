// Stand-in for MSA's com.bun.miitmdid.interfaces.IIdentifierListener (MSA OAID SDK): receives the
// id supplier once the SDK has one.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {

    void onSupport(IdSupplier idSupplier);
}
