/*
 * Kind of a fold (FOLD, HINGE) and its state (FLAT, HALF_OPENED); FoldingFeature uses this one enum
 * for both.
 */
package unnamed;

public enum FoldType {
    FOLD,
    HINGE,
    FLAT,
    HALF_OPENED
}
