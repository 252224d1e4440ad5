package com.draronia.android.apps.ablightning.types;

/**
 * Marks every value the parsers, tasks and adapters pass around.
 */
public interface AblightningType {

}
