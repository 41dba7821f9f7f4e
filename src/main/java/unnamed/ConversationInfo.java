/*
 * Serializable holder of a conversation's id, title, description, photo URL and member ids, filled
 * through setters since only the default constructor exists.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public class ConversationInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
    private int id;
    private String title;
    private String description;
    private String photoUrl;
    private ArrayList<Integer> members;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * The getter and setter pass the list itself, not a copy, so edits made through either side
     * show up in this object.
     */
    public ArrayList<Integer> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<Integer> members) {
        this.members = members;
    }
}
