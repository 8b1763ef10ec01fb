/**
 * Unchecked exception with no message constructor, so instances carry no message.
 */
public class StringEncodeException extends RuntimeException {
}
