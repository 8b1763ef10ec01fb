/**
 * Unchecked exception declaring no constructors, fields or methods of its own.
 */
public class KeyException extends RuntimeException {
}
