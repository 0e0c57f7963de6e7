package unnamed;

/** A listener the message screen keeps a field of; nothing calls it. */
public interface DataStore {
}
