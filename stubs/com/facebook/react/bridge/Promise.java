// Stand-in for the React Native bridge: settles the JavaScript caller's promise.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String message);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
