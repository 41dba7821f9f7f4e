/*
 * Mutable holder of a profile's id, name, address and avatar URL. The constructor sets them
 * together and the setters change them one at a time. It is not Serializable and has no equality
 * beyond identity, so two profiles with the same id are distinct objects.
 */
package unnamed;

public class ContactProfile
{
    private int id;
    private String name;
    private String address;
    private String avatarUrl;

    public ContactProfile(int id, String name, String address, String avatarUrl) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.avatarUrl = avatarUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
