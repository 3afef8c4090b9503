/*
 * Checks the source id taken from the token and the instance name, throwing ConfigValidationError
 * with a readable message at the first problem.
 */
package com.pridedor.connector.core.validation;

import java.util.regex.Pattern;

/** Checks the feeder settings before they are saved. */
public class ConfigValidator {

    /**
     * matches() tests the whole string, so "prod_1" passes while "prod 1", "prod.1" and non-ASCII
     * letters fail.
     */
    private static final Pattern INSTANCE_NAME = Pattern.compile("[A-Za-z0-9_-]+");

    public void validateSourceId(final String sid, final String appName) throws ConfigValidationError {
        if (sid == null || sid.isBlank()) {
            throw new ConfigValidationError("The token has no source id (sid) for " + appName);
        }
    }

    public void validateInstanceName(final String instance, final String sid) throws ConfigValidationError {
        // Null, empty and whitespace-only names get their own message before the pattern is tried.
        if (instance == null || instance.isBlank()) {
            throw new ConfigValidationError("Instance name of source " + sid + " must not be empty");
        }
        if (!INSTANCE_NAME.matcher(instance).matches()) {
            throw new ConfigValidationError(
                    "Instance name may only hold letters, digits, '-' and '_': " + instance);
        }
    }
}
