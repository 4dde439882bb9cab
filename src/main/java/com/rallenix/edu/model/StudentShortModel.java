package com.rallenix.edu.model;

/**
 * A student's short profile: the batch and course keys the student screens read by.
 */
public class StudentShortModel {

    private String batch;

    private String course;

    /**
     * Needed by the database mapper, which fills the fields through the setters.
     */
    public StudentShortModel() {
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }
}
