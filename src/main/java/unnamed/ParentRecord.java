package unnamed;

/**
 * A record that holds other records (a BlockTheme's parent).
 */
class ParentRecord extends BaseRecord {
}
