/*
 * Stand-in of the platform that loads the plug-in: a source of rows for an AlgoX session.
 */
package kd.bos.algo;

public interface Input {
}
