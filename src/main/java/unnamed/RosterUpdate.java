package unnamed;

/**
 * A roster change as a listener is handed it.
 */
public class RosterUpdate {
}
