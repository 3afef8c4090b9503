/*
 * Checked exception whose message explains why a setting was rejected.
 */
package com.pridedor.connector.core.validation;

public class ConfigValidationError extends Exception {

    public ConfigValidationError(final String message) {
        super(message);
    }
}
