package com.rallenix.edu.model;

/**
 * One paper of an exam: its day, start and end times (millis), and whether it is open at any
 * time and whether its question paper is published.
 */
public class ExamPaperModel {

    /**
     * Epoch millis of the paper's day.
     */
    private long date;

    /**
     * What MyUtils.getLongTime gives for the start time.
     */
    private long start;

    /**
     * What MyUtils.getLongTime gives for the end time.
     */
    private long end;

    /**
     * Open papers can be started at any time, whatever their date.
     */
    private boolean open;

    private boolean published;

    /**
     * Needed by the database mapper, which fills the fields through the setters.
     */
    public ExamPaperModel() {
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }
}
