/**
 * Unchecked exception type with an empty body, relying entirely on RuntimeException.
 */
public class StringCipherException extends RuntimeException {
}
