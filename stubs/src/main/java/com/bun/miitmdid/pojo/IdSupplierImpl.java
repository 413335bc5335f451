// Stand-in for MSA's com.bun.miitmdid.pojo.IdSupplierImpl (MSA OAID SDK): the empty supplier of a
// device without an id service: not supported, not limited, no OAID (an empty string).
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

public class IdSupplierImpl implements IdSupplier {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isLimited() {
        return false;
    }

    @Override
    public String getOAID() {
        return "";
    }
}
