/*
 * The text input connection that has the focus: editable is its text, editorInfo describes the
 * field. The move methods move the caret and say whether they did.
 */
package unnamed;

import android.text.SpannableStringBuilder;
import android.view.inputmethod.EditorInfo;

public abstract class InputTarget {
    public SpannableStringBuilder editable;
    public EditorInfo editorInfo;

    public abstract boolean moveHorizontally(boolean left, boolean extendSelection);

    public abstract boolean moveVertically(boolean up, boolean extendSelection);

    public abstract boolean beginBatchEdit();

    public abstract boolean endBatchEdit();

    public abstract boolean setSelection(int start, int end);

    public abstract boolean performEditorAction(int editorAction);
}
