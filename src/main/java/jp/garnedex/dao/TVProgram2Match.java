package jp.garnedex.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table TVPROGRAM2_MATCH. Links a TV program to a match it covers.
 */
public class TVProgram2Match {

    private Long id;
    private long matchId;
    private long programId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Match match;
    private Long match__resolvedKey;

    public TVProgram2Match() {
    }

    public TVProgram2Match(Long id) {
        this.id = id;
    }

    public TVProgram2Match(Long id, long matchId, long programId) {
        this.id = id;
        this.matchId = matchId;
        this.programId = programId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getMatchId() {
        return matchId;
    }

    public void setMatchId(long matchId) {
        this.matchId = matchId;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    /** To-one relationship, resolved on first access (and again when matchId changes). */
    public Match getMatch() {
        long __key = this.matchId;
        if (match__resolvedKey == null || !match__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MatchDao targetDao = daoSession.getMatchDao();
            Match matchNew = targetDao.load(__key);
            synchronized (this) {
                match = matchNew;
                match__resolvedKey = __key;
            }
        }
        return match;
    }

}
