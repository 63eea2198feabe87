package unnamed;

/**
 * What a roster change comes from.
 */
public interface RosterSource {
}
