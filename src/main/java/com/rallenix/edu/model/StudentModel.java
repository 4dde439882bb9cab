/*
 * Holds one admission record as a bean that the database mapper fills and reads through the
 * getters and setters, so each property name is the child key it is stored under; the admission
 * test reads a record back with getValue(StudentModel.class) and also checks the raw child
 * permanentAddress/zip. The guardians and the address are stored as nested child nodes rather than
 * flat strings. Dates are kept as epoch millis, while contact, zip and percentage stay text.
 */
package com.rallenix.edu.model;

import java.util.Map;

/**
 * An admission record, pushed under center/<center_code>/student/admissions.
 */
public class StudentModel {

    /**
     * Whatever was typed in the student name field, for example "StudentName" in the admission
     * test.
     */
    private String name;

    /**
     * Upload index ("0", "1", ...) to download URL; empty when nothing was attached.
     */
    private Map<String, String> files;

    /**
     * Epoch millis of the birth date's local midnight.
     */
    private long dob;

    /**
     * Kept as text, so any leading zeros and symbols in the number survive.
     */
    private String contact;

    private String gender;

    private String email;

    /**
     * Stored as a nested node with relation and name children; the form fills relation as "Father"
     * and name from the father field.
     */
    private GuardianModel father;

    /**
     * Same nested shape as father, for the mother's entry.
     */
    private GuardianModel mother;

    private String religion;

    private String caste;

    /**
     * The course's display name (for example "Science"), copied from course/details, not the
     * course key such as "co1".
     */
    private String courseName;

    /**
     * Nested node whose children include zip, which the admission test reads directly by that
     * path.
     */
    private AddressModel permanentAddress;

    private String institute;

    /**
     * Stored as typed text rather than a number, so no rounding or parsing happens on save.
     */
    private String percentage;

    /**
     * Device time when the form was saved.
     */
    private long createdOn;

    /**
     * Needed by the database mapper, which fills the fields through the setters.
     */
    public StudentModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A record read back with no files child leaves this null, because the mapper only calls
     * setters for children that exist.
     */
    public Map<String, String> getFiles() {
        return files;
    }

    public void setFiles(Map<String, String> files) {
        this.files = files;
    }

    /**
     * To compare a typed date, pass its dd-MM-yyyy text to MyUtils.getLongDate, as the admission
     * test does for "06-05-2010".
     */
    public long getDob() {
        return dob;
    }

    public void setDob(long dob) {
        this.dob = dob;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public GuardianModel getFather() {
        return father;
    }

    public void setFather(GuardianModel father) {
        this.father = father;
    }

    public GuardianModel getMother() {
        return mother;
    }

    public void setMother(GuardianModel mother) {
        this.mother = mother;
    }

    public String getReligion() {
        return religion;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public String getCaste() {
        return caste;
    }

    public void setCaste(String caste) {
        this.caste = caste;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public AddressModel getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(AddressModel permanentAddress) {
        this.permanentAddress = permanentAddress;
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    /**
     * Set from the device clock, not from server time.
     */
    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }
}
