/*
 * Stand-in of the platform that loads the plug-in: receives the rows an AlgoX function emits.
 */
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
