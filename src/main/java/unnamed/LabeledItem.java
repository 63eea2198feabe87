package unnamed;

/**
 * A named roster entry whose label is its name alone.
 */
public class LabeledItem extends NamedItem {
}
