package ru.milavex.model;

/**
 * Delivers one parsed object on success, or a failure without details.
 */
public interface GetObjectCallback<T> {
    void onSuccess(T obj);
    void onFailure();
}
