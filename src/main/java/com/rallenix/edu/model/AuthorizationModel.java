package com.rallenix.edu.model;

/**
 * A staff member's rights at one center, read from user/<uid>/authorization/<center>: one
 * flag per staff drawer item.
 */
public class AuthorizationModel {

    /**
     * May post career announcements.
     */
    private boolean career;

    /**
     * Needed by the database mapper, which fills the fields through the setters.
     */
    public AuthorizationModel() {
    }

    public boolean isCareer() {
        return career;
    }

    public void setCareer(boolean career) {
        this.career = career;
    }
}
