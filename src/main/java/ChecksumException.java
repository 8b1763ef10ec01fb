/**
 * Unchecked exception that adds no members to RuntimeException's inherited behaviour.
 */
public class ChecksumException extends RuntimeException {
}
