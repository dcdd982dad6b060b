// Stand-in for the React Native bridge: a map handed to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);
}
