/*
 * Holds the greenDAO session for the Match, TVProgram and TVProgram2Match tables. The constructor
 * gives each DAO its own copy of the shared DaoConfig with an identity scope of the requested
 * type. It then registers each DAO under its entity class so the session's generic operations can
 * find it.
 */
package jp.garnedex.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig matchDaoConfig;
    private final DaoConfig tVProgramDaoConfig;
    private final DaoConfig tVProgram2MatchDaoConfig;

    private final MatchDao matchDao;
    private final TVProgramDao tVProgramDao;
    private final TVProgram2MatchDao tVProgram2MatchDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from other sessions built from the
        // same config map.
        matchDaoConfig = daoConfigMap.get(MatchDao.class).clone();
        matchDaoConfig.initIdentityScope(type);

        tVProgramDaoConfig = daoConfigMap.get(TVProgramDao.class).clone();
        tVProgramDaoConfig.initIdentityScope(type);

        tVProgram2MatchDaoConfig = daoConfigMap.get(TVProgram2MatchDao.class).clone();
        tVProgram2MatchDaoConfig.initIdentityScope(type);

        matchDao = new MatchDao(matchDaoConfig, this);
        tVProgramDao = new TVProgramDao(tVProgramDaoConfig, this);
        tVProgram2MatchDao = new TVProgram2MatchDao(tVProgram2MatchDaoConfig, this);

        // Registration maps entity classes to DAOs, which the base session uses to dispatch
        // entity-level calls.
        registerDao(Match.class, matchDao);
        registerDao(TVProgram.class, tVProgramDao);
        registerDao(TVProgram2Match.class, tVProgram2MatchDao);
    }

    /**
     * Empties only the in-memory identity caches of the three DAOs; database rows are untouched.
     */
    public void clear() {
        matchDaoConfig.getIdentityScope().clear();
        tVProgramDaoConfig.getIdentityScope().clear();
        tVProgram2MatchDaoConfig.getIdentityScope().clear();
    }

    public MatchDao getMatchDao() {
        return matchDao;
    }

    public TVProgramDao getTVProgramDao() {
        return tVProgramDao;
    }

    public TVProgram2MatchDao getTVProgram2MatchDao() {
        return tVProgram2MatchDao;
    }

}
