/*
 * Target is an empty interface that declares no methods.
 */
package core;

public interface Target {
}
