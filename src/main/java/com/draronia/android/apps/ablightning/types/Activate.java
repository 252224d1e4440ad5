/*
 * A result with a single field: the client id returned on activation.
 */
package com.draronia.android.apps.ablightning.types;

/**
 * The client id the server hands out on activation.
 */
public class Activate implements AblightningType {

    private String mClientId;

    public Activate() {

    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }

}
