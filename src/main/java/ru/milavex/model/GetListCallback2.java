package ru.milavex.model;

import java.util.List;

/**
 * Abstract-class form of the list callback; subclasses implement both outcomes.
 */
public abstract class GetListCallback2<T> {
    public abstract void onSuccess(List<T> result);
    public abstract void onFailure();
}
