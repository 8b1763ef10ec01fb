/**
 * Unchecked exception; only the default constructor and inherited RuntimeException members exist.
 */
public class LookupException extends RuntimeException {
}
