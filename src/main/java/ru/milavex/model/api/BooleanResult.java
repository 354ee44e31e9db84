/*
 * Holds a single success flag parsed from an API response.
 */
package ru.milavex.model.api;

public class BooleanResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
