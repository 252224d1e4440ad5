/*
 * An AblightningType with no fields, only an empty constructor.
 */
package com.draronia.android.apps.ablightning.types;

public class Result implements AblightningType {

    public Result () {

    }


}
