/**
 * Unchecked exception extending RuntimeException without adding any state or behaviour.
 */
public class TokenException extends RuntimeException {
}
