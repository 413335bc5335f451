// Stand-in for MSA's com.bun.miitmdid.interfaces.IdSupplier (MSA OAID SDK): the device ids a
// supplier answers with.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {

    boolean isSupported();

    boolean isLimited();

    String getOAID();
}
