package com.rallenix.edu.model;

/**
 * A parent or guardian of a student: the relation ("Father", "Mother") and the name.
 */
public class GuardianModel {

    private String relation;

    private String name;

    /**
     * Needed by the database mapper, which fills the fields through the setters.
     */
    public GuardianModel() {
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
