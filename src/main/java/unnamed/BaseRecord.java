package unnamed;

/**
 * Common base of the records read from a DataInput.
 */
abstract class BaseRecord {
}
