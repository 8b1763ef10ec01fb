/**
 * Unchecked exception; callers need not declare it, and it carries nothing extra.
 */
public class StringDecodeException extends RuntimeException {
}
