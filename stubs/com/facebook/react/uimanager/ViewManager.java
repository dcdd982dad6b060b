// Stand-in for the React Native bridge: a native view offered to JavaScript (the app offers none).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
