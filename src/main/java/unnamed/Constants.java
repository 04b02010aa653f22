/*
 * Holds DEFAULT_CODEC, fixed to AccessibilityAction.STANDARD, for implementers to share.
 */
package unnamed;

public interface Constants {
    public static final AccessibilityAction DEFAULT_CODEC = AccessibilityAction.STANDARD;
}
