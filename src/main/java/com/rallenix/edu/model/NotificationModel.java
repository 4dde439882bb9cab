package com.rallenix.edu.model;

/**
 * A notification pushed under center/<center>/notification: which center, what kind
 * (type, such as "career") and the key of the entry it points to.
 */
public class NotificationModel {

    private String center;

    private String title;

    private String type;

    private String description;

    private String key;

    private String image;

    /**
     * Needed by the database mapper, which fills the fields through the setters.
     */
    public NotificationModel() {
    }

    /**
     * image is the notification's image URL, or "" when it has none.
     */
    public NotificationModel(String center, String title, String type, String description, String key, String image) {
        this.center = center;
        this.title = title;
        this.type = type;
        this.description = description;
        this.key = key;
        this.image = image;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
