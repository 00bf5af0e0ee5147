/*
 * Stand-in of the platform that loads the plug-in: thrown when an AlgoX session runs past its time limit.
 */
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommitTimeoutException(String message) {
        super(message);
    }
}
