/*
 * Maps Match objects to rows of the MATCH table for greenDAO. The Properties ordinals, the column
 * order in createTable, the bind indexes in bindValues and the cursor offsets in readEntity all
 * follow one order (id, matchId, eventId, japan, title, startAt, endAt), so a column added or
 * moved must be changed in all four places. Reads and writes turn booleans into 1/0 and dates into
 * epoch milliseconds.
 */
package jp.garnedex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MATCH.
 */
public class MatchDao extends AbstractDao<Match, Long> {

    public static final String TABLENAME = "MATCH";

    /**
     * Properties of entity Match.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n here corresponds to bind index n + 1 and to cursor column offset + n below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MatchId = new Property(1, Long.class, "matchId", false, "MATCH_ID");
        public final static Property EventId = new Property(2, Integer.class, "eventId", false, "EVENT_ID");
        public final static Property Japan = new Property(3, Boolean.class, "japan", false, "JAPAN");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property StartAt = new Property(5, java.util.Date.class, "startAt", false, "START_AT");
        public final static Property EndAt = new Property(6, java.util.Date.class, "endAt", false, "END_AT");
    }


    public MatchDao(DaoConfig config) {
        super(config);
    }

    public MatchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // '_id' is an INTEGER PRIMARY KEY, so SQLite fills it with a new row id when an insert
        // leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "'MATCH' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MATCH_ID' INTEGER," + // 1: matchId
                "'EVENT_ID' INTEGER," + // 2: eventId
                "'JAPAN' INTEGER," + // 3: japan
                "'TITLE' TEXT," + // 4: title
                "'START_AT' INTEGER," + // 5: startAt
                "'END_AT' INTEGER);"); // 6: endAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MATCH'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Match entity) {
        // The prepared statement is reused across entities; clearing first keeps a value of the
        // previous entity out of a column that is null in this one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long matchId = entity.getMatchId();
        if (matchId != null) {
            stmt.bindLong(2, matchId);
        }

        Integer eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(3, eventId);
        }

        Boolean japan = entity.getJapan();
        if (japan != null) {
            // For example japan = true with title = null binds index 4 to 1 and leaves index 5
            // unbound, which stores NULL.
            stmt.bindLong(4, japan ? 1l : 0l);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }

        java.util.Date startAt = entity.getStartAt();
        if (startAt != null) {
            // Dates bind as getTime() values; a date before 1970 becomes a negative number, which
            // readEntity turns back into the same Date.
            stmt.bindLong(6, startAt.getTime());
        }

        java.util.Date endAt = entity.getEndAt();
        if (endAt != null) {
            stmt.bindLong(7, endAt.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, which lets several
        // entities share one row in joined queries.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected Match readEntity(Cursor cursor, int offset) {
        Match entity = new Match( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // matchId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // eventId
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // japan
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // startAt
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)) // endAt
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, Match entity, int offset) {
        // Overwrites every field of an existing object, setting fields whose column is NULL to
        // null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMatchId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEventId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setJapan(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStartAt(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setEndAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Match entity, long rowId) {
        // Gives the entity the row id SQLite assigned, so a later update or delete finds the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Match entity) {
        // A null entity, or one not yet inserted, yields a null key.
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
