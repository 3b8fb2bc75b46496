/*
 * Abstract class with no members; it can serve only as a base type.
 */
package ai.welratec.typeless2;

public abstract class EmptyBase {
}
