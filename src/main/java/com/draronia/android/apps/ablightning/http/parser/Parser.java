/*
 * Contract for turning a positioned XML pull parser into one typed AblightningType result, with
 * failures reported through the three declared application exceptions.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.AblightningType;

import org.xmlpull.v1.XmlPullParser;

public interface Parser<T extends AblightningType> {
    T parse(XmlPullParser parser) throws AblightningException, ParseException, CredentialException;
}
