// Stand-in for the MSA OAID SDK's IdSupplier (com.bun.miitmdid): the ids the SDK reports.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
