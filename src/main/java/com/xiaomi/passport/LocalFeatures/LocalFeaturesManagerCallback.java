package com.xiaomi.passport.LocalFeatures;

/**
 * Told when a MiLocalFeaturesManager request can be read.
 */
public interface LocalFeaturesManagerCallback<T> {
    void run(LocalFeaturesManagerFuture<T> future);
}
