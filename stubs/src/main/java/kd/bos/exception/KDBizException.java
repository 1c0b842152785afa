// Stand-in for the host platform's business exception (kd.bos): a runtime exception with a message for the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
