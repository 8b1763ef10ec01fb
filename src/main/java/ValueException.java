/**
 * Unchecked exception with an empty body inheriting everything from RuntimeException.
 */
public class ValueException extends RuntimeException {
}
