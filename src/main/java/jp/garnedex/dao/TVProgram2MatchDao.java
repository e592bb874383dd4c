/*
 * Maps TVProgram2Match links to the TVPROGRAM2_MATCH table and hands its session to each entity it
 * attaches, so the entity can fetch its Match on first access. Unlike the other two tables, both
 * link columns here are NOT NULL and are bound and read without null checks.
 */
package jp.garnedex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TVPROGRAM2_MATCH.
 */
public class TVProgram2MatchDao extends AbstractDao<TVProgram2Match, Long> {

    public static final String TABLENAME = "TVPROGRAM2_MATCH";

    /**
     * Properties of entity TVProgram2Match.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Primitive long types match the NOT NULL columns; a link row always has both ids.
         */
        public final static Property MatchId = new Property(1, long.class, "matchId", false, "MATCH_ID");
        public final static Property ProgramId = new Property(2, long.class, "programId", false, "PROGRAM_ID");
    }

    /** Handed to each loaded entity so that it can resolve its match. */
    private DaoSession daoSession;


    /**
     * With this constructor daoSession stays null, so attached entities receive no session and
     * their getMatch throws DaoException.
     */
    public TVProgram2MatchDao(DaoConfig config) {
        super(config);
    }

    public TVProgram2MatchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept separately because attachEntity passes this exact session on to each entity.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NOT NULL on both link columns makes SQLite reject a row that lacks either id.
        db.execSQL("CREATE TABLE " + constraint + "'TVPROGRAM2_MATCH' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MATCH_ID' INTEGER NOT NULL ," + // 1: matchId
                "'PROGRAM_ID' INTEGER NOT NULL );"); // 2: programId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TVPROGRAM2_MATCH'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TVProgram2Match entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // No null checks: the primitive fields always hold a value, 0 if never set.
        stmt.bindLong(2, entity.getMatchId());
        stmt.bindLong(3, entity.getProgramId());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(TVProgram2Match entity) {
        super.attachEntity(entity);
        // Without this call the entity has no session and its getMatch fails.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected TVProgram2Match readEntity(Cursor cursor, int offset) {
        // The link columns are read without isNull checks since the table forbids NULL in them;
        // only the id may be null.
        TVProgram2Match entity = new TVProgram2Match( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // matchId
            cursor.getLong(offset + 2) // programId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, TVProgram2Match entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMatchId(cursor.getLong(offset + 1));
        entity.setProgramId(cursor.getLong(offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TVProgram2Match entity, long rowId) {
        // Stores the new row id on the entity so later updates address the right row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TVProgram2Match entity) {
        // Null for a null entity or for one never inserted.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
