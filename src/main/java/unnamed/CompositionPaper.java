package unnamed;

/** An English composition of a hot, search or special list. */
public class CompositionPaper extends Composition {
}
