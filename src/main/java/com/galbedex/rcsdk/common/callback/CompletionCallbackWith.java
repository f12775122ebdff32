/*
 * Result callback for a value: onSuccess gets the value, onFailure gets the SkyException.
 */
package com.galbedex.rcsdk.common.callback;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * A Java interface, so Kotlin overrides may take the value as T or T? alike.
 */
public interface CompletionCallbackWith<T> {
    void onSuccess(T value);

    void onFailure(SkyException error);
}
