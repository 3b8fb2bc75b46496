/*
 * Empty abstract class joining FunctionBase with Invokable; declares no members.
 */
package util;

public abstract class AbstractBridge extends internal.FunctionBase implements functions.Invokable {
}
