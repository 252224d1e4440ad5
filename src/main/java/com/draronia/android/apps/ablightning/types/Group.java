/*
 * A typed ArrayList of AblightningType elements that is itself an AblightningType, so groups can
 * nest.
 */
package com.draronia.android.apps.ablightning.types;

import java.util.ArrayList;
import java.util.Collection;

public class Group<T extends AblightningType> extends ArrayList<T> implements AblightningType {

    public Group() {

    }
    
    public Group (Collection<T> collection) {
        super (collection);
    }
   
}
