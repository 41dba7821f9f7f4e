package unnamed;

/**
 * Kind of metadata a message carries.
 */
public enum MetaDataType {
    /**
     * Ordinals follow declaration order, HTML 0 and Image 1; inserting a constant shifts them.
     */
    MetaDataTypeHTML,
    MetaDataTypeImage
}
