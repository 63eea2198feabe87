package unnamed;

/**
 * Takes data and errors from the connection.
 */
public interface DataListener {
}
