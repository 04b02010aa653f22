/*
 * Stand-in for the UI engine's text input plugin; the engine is not part of this project. b is the
 * input method manager and j the input connection that has the text focus, null when none has.
 */
package io.flutter.plugin.editing;

import android.view.inputmethod.InputMethodManager;

import unnamed.InputTarget;

public class b {
    public InputMethodManager b;
    public InputTarget j;
}
