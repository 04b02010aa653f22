/*
 * Stand-in for the window layout reported by a device vendor's window extensions library, which is
 * not part of this project; it is only passed along here.
 */
package androidx.window.extensions.layout;

public final class WindowLayoutInfo {
}
