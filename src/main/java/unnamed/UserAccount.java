/*
 * Serializable holder of a user's id, name, address, avatar URL and online flag. The no-argument
 * constructor leaves id at 0, the strings null and online false, to be filled through setters; the
 * other constructor sets all five at once.
 */
package unnamed;

import java.io.Serializable;

public class UserAccount implements Serializable
{
    private int id;
    private String name;
    private String address;
    private String avatarUrl;
    private boolean online;

    public UserAccount() {
    }

    public UserAccount(int id, String name, String address, String avatarUrl, boolean online) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.avatarUrl = avatarUrl;
        this.online = online;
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

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
