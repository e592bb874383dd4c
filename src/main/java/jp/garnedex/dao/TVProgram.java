/*
 * Holds one row of the TVPROGRAM table as plain fields that TVProgramDao binds and reads in
 * declaration order; every field is a nullable wrapper, so any of them may be null after a read
 * and is written as NULL.
 */
package jp.garnedex.dao;

/**
 * Entity mapped to table TVPROGRAM.
 */
public class TVProgram {

    /**
     * Null until inserted; the DAO then stores the assigned row id here, and that value is the
     * row's primary key.
     */
    private Long id;
    /**
     * Kept in its own column, separate from the row id.
     */
    private Long programId;
    private String title;
    private String subtitle;
    private String station;
    private String description;
    /**
     * Both dates are saved as epoch milliseconds and come back as fresh Date objects on each load.
     */
    private java.util.Date startAt;
    private java.util.Date endAt;

    public TVProgram() {
    }

    public TVProgram(Long id) {
        this.id = id;
    }

    public TVProgram(Long id, Long programId, String title, String subtitle, String station, String description, java.util.Date startAt, java.util.Date endAt) {
        this.id = id;
        this.programId = programId;
        this.title = title;
        this.subtitle = subtitle;
        this.station = station;
        this.description = description;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProgramId() {
        return programId;
    }

    public void setProgramId(Long programId) {
        this.programId = programId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public java.util.Date getStartAt() {
        return startAt;
    }

    public void setStartAt(java.util.Date startAt) {
        this.startAt = startAt;
    }

    public java.util.Date getEndAt() {
        return endAt;
    }

    public void setEndAt(java.util.Date endAt) {
        this.endAt = endAt;
    }

}
