/*
 * Stand-in for the UI engine's text input plugin; the engine is not part of this project.
 * inputTarget is the input connection that has the text focus, null when none has.
 */
package io.flutter.plugin.editing;

import android.view.inputmethod.InputMethodManager;

import unnamed.InputTarget;

public class TextInputPlugin {
    public InputMethodManager inputMethodManager;
    public InputTarget inputTarget;
}
