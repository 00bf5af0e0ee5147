/*
 * Stand-in of the platform that loads the plug-in: the entry point that opens AlgoX sessions.
 */
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
