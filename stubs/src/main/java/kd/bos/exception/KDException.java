package kd.bos.exception;

/** Stand-in for the hosting platform: the platform's runtime exception. */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
