/*
 * Message-only AblightningException subtype, catchable apart from the others; getExtra returns
 * null.
 */
package com.draronia.android.apps.ablightning.error;

public class CredentialException extends AblightningException {

    private static final long serialVersionUID = 1L;

    public CredentialException(String detailMessage) {
        super(detailMessage);
    }
}
