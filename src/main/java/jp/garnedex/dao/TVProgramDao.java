/*
 * Converts TVProgram objects to and from rows of the TVPROGRAM table for greenDAO. Eight columns
 * appear in one fixed order across the Properties list, the CREATE statement, the statement
 * bindings and the cursor reads; changing one place without the others shifts every later column.
 * Strings are stored as TEXT, dates as epoch milliseconds, and any null field becomes NULL.
 */
package jp.garnedex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TVPROGRAM.
 */
public class TVProgramDao extends AbstractDao<TVProgram, Long> {

    public static final String TABLENAME = "TVPROGRAM";

    /**
     * Properties of entity TVProgram.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each property's first argument is its position: readEntity adds it to the cursor offset,
         * and bindValues binds at that position plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProgramId = new Property(1, Long.class, "programId", false, "PROGRAM_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Subtitle = new Property(3, String.class, "subtitle", false, "SUBTITLE");
        public final static Property Station = new Property(4, String.class, "station", false, "STATION");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        public final static Property StartAt = new Property(6, java.util.Date.class, "startAt", false, "START_AT");
        public final static Property EndAt = new Property(7, java.util.Date.class, "endAt", false, "END_AT");
    }


    public TVProgramDao(DaoConfig config) {
        super(config);
    }

    public TVProgramDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement succeeds on a database that already has the table;
        // with false it fails there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'TVPROGRAM' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PROGRAM_ID' INTEGER," + // 1: programId
                "'TITLE' TEXT," + // 2: title
                "'SUBTITLE' TEXT," + // 3: subtitle
                "'STATION' TEXT," + // 4: station
                "'DESCRIPTION' TEXT," + // 5: description
                "'START_AT' INTEGER," + // 6: startAt
                "'END_AT' INTEGER);"); // 7: endAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TVPROGRAM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TVProgram entity) {
        // Clearing first matters because the statement is reused: an unbound index would otherwise
        // keep the previous program's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves index 1 unbound, so SQLite assigns the next row id on insert.
            stmt.bindLong(1, id);
        }

        Long programId = entity.getProgramId();
        if (programId != null) {
            // programId is an ordinary column, separate from the _id key, and may be NULL.
            stmt.bindLong(2, programId);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(4, subtitle);
        }

        String station = entity.getStation();
        if (station != null) {
            stmt.bindString(5, station);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }

        java.util.Date startAt = entity.getStartAt();
        if (startAt != null) {
            // For example startAt = new Date(1000) binds index 7 to 1000, and readEntity later
            // rebuilds new Date(1000) from column offset + 6.
            stmt.bindLong(7, startAt.getTime());
        }

        java.util.Date endAt = entity.getEndAt();
        if (endAt != null) {
            stmt.bindLong(8, endAt.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // Reads the primary key alone, from the first of this entity's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected TVProgram readEntity(Cursor cursor, int offset) {
        // Builds a new object per row; column offset + n pairs with property ordinal n.
        TVProgram entity = new TVProgram( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // programId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subtitle
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // station
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // description
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // startAt
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // endAt
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, TVProgram entity, int offset) {
        // Fills an existing object instead of allocating one, and sets fields whose column is NULL
        // back to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProgramId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubtitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStartAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setEndAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TVProgram entity, long rowId) {
        // Writes back the row id from the insert so the object now carries its primary key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TVProgram entity) {
        // Returns null both for a null entity and for an entity whose id has not been assigned.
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
