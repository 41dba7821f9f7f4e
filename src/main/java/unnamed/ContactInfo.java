package unnamed;

/**
 * A custom field descriptor: id, display name, optional value and input type (e.g. "FIELD_TEXT").
 */
public class ContactInfo {
    private String id;
    private String name;
    private String value;
    private String type;

    /**
     * value stays null, for a field that has none yet.
     */
    public ContactInfo(String id, String name, String type) {
        this(id, name, null, type);
    }

    /**
     * Only id and name can be read back through getters.
     */
    public ContactInfo(String id, String name, String value, String type) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
