package unnamed;

/** A composition or template of my English collection; type is the kind it was collected as. */
public class CollectionItem extends Composition {
}
