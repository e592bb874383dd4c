/*
 * Holds one row of the MATCH table as plain fields that MatchDao reads and writes; every field is
 * a nullable wrapper, so a null field maps to a NULL column.
 */
package jp.garnedex.dao;

/**
 * Entity mapped to table MATCH.
 */
public class Match {

    /**
     * Null until the first insert, when MatchDao writes the new row id back here; it is the
     * table's primary key.
     */
    private Long id;
    private Long matchId;
    private Integer eventId;
    /**
     * Stored as 1 or 0 in an integer column; null stays NULL.
     */
    private Boolean japan;
    private String title;
    /**
     * Stored as epoch milliseconds and rebuilt as a new Date on each read.
     */
    private java.util.Date startAt;
    private java.util.Date endAt;

    public Match() {
    }

    public Match(Long id) {
        this.id = id;
    }

    public Match(Long id, Long matchId, Integer eventId, Boolean japan, String title, java.util.Date startAt, java.util.Date endAt) {
        this.id = id;
        this.matchId = matchId;
        this.eventId = eventId;
        this.japan = japan;
        this.title = title;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMatchId() {
        return matchId;
    }

    public void setMatchId(Long matchId) {
        this.matchId = matchId;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public Boolean getJapan() {
        return japan;
    }

    public void setJapan(Boolean japan) {
        this.japan = japan;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
