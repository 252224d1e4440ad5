/*
 * Message-only AblightningException subtype, catchable apart from the others; getExtra returns
 * null.
 */
package com.draronia.android.apps.ablightning.error;

public class LocationException extends AblightningException {

    private static final long serialVersionUID = 1L;

    public LocationException(String detailMessage) {
        super(detailMessage);
    }
}
