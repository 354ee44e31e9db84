package ru.milavex.model;

import java.util.List;

/**
 * Delivers either a list of results or a bare failure signal.
 */
public interface GetListCallback<T> {
    void onSuccess(List<T> result);
    void onFailure();
}
