/*
 * Empty abstract subclass of AbstractLevel2; CollectionHelper inherits the chain through it.
 */
package util;

public abstract class AbstractLevel3 extends AbstractLevel2 {
}
