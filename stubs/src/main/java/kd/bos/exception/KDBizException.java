/*
 * Stand-in of the host platform: a business error that stops the operation and rolls it back.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
