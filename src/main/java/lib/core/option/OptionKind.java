/*
 * Enum with the single constant DEFAULT, taken by the Option constructor.
 */
package lib.core.option;

public enum OptionKind {
    DEFAULT
}
