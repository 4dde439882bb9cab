/*
 * Holds one exam paper's row data for ExamRecyclerAdapter, which joins the names into the title
 * and the date with the time into one line. Among the flags, the adapter reads canStart, then
 * hasAnswers, then upcoming to choose the status word, and shows "missed" when none is set. So a
 * paper that is both startable and answered shows "start".
 */
package com.rallenix.edu.adapter;

/**
 * One row of the exam list: which exam and paper, the texts shown, and the flags that choose
 * what a tap does.
 */
public class ExamUiModel {

    private String examKey;

    private String examName;

    private String paperKey;

    private String paperName;

    /**
     * Shown as stored, joined to paperTime with one space; a null field prints as the text "null".
     */
    private String paperDate;

    private String paperTime;

    /**
     * Checked before every other flag, so when true it decides the status whatever the others
     * hold.
     */
    private boolean canStart;

    private boolean published;

    private boolean upcoming;

    /**
     * Counts only when canStart is false; with upcoming also false, a false value here makes the
     * row "missed".
     */
    private boolean hasAnswers;

    /**
     * Filled in through the setters.
     */
    public ExamUiModel() {
    }

    public String getExamKey() {
        return examKey;
    }

    public void setExamKey(String examKey) {
        this.examKey = examKey;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public String getPaperKey() {
        return paperKey;
    }

    public void setPaperKey(String paperKey) {
        this.paperKey = paperKey;
    }

    public String getPaperName() {
        return paperName;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }

    public String getPaperDate() {
        return paperDate;
    }

    public void setPaperDate(String paperDate) {
        this.paperDate = paperDate;
    }

    public String getPaperTime() {
        return paperTime;
    }

    public void setPaperTime(String paperTime) {
        this.paperTime = paperTime;
    }

    public boolean isCanStart() {
        return canStart;
    }

    public void setCanStart(boolean canStart) {
        this.canStart = canStart;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isUpcoming() {
        return upcoming;
    }

    public void setUpcoming(boolean upcoming) {
        this.upcoming = upcoming;
    }

    public boolean isHasAnswers() {
        return hasAnswers;
    }

    public void setHasAnswers(boolean hasAnswers) {
        this.hasAnswers = hasAnswers;
    }
}
