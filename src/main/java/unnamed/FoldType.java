/*
 * Kind of a fold and its state; FoldingFeature uses this one type for both.
 */
package unnamed;

public enum FoldType {
}
