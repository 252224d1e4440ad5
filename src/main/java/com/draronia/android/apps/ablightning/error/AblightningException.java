/*
 * Base checked exception for the app's errors, carrying a message and an optional extra string.
 * The extra stays null when the one-argument constructor is used.
 */
package com.draronia.android.apps.ablightning.error;

public class AblightningException extends Exception {

    private static final long serialVersionUID = 1L;
    private String mExtra;

    public AblightningException(String detailMessage) {
        super(detailMessage);
    }

    public AblightningException(String detailMessage, String extra) {
        super(detailMessage);
        mExtra = extra;
    }

    public String getExtra() {
        return mExtra;
    }
}
