/*
 * Stores plain objects in SQLite by reflection. tableOf reads a class's annotations once into a
 * TableInfo that is shared by all instances, and db(table) opens the writable database and issues
 * CREATE TABLE IF NOT EXISTS the first time each instance uses a table name. Writes turn the
 * mapped fields into ContentValues, and reads turn cursor rows into new objects through read. The
 * helper's onCreate and onUpgrade do nothing, so tables come only from that create statement, and
 * a table that already exists keeps its columns even when the class gains fields.
 */
package com.belvinor.flying.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.table.Id;
import com.belvinor.flying.db.table.Property;
import com.belvinor.flying.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small SQLite mapper. A model class names its table with @Table and its columns with @Id and
 * @Property on fields; the table is created on first use of the class. Rows are read back into
 * new instances made with the class's no-arg constructor.
 */
public class FlyingDB {

    private static final Logger logger = Logger.getInstance("FlyingDB");
    /**
     * Keyed by model class and guarded by synchronizing on the map itself; filled for the life of
     * the process.
     */
    private static final Map<Class<?>, TableInfo> TABLE_INFOS = new HashMap<Class<?>, TableInfo>();

    private final SQLiteOpenHelper helper;
    private final boolean debug;
    /**
     * Per instance and guarded by its own lock: names of the tables this instance has already run
     * its create statement for.
     */
    private final Set<String> checkedTables = new HashSet<String>();

    /**
     * Holds the settings for create; context and dbName are read when the helper is built, and
     * dbVersion defaults to 1.
     */
    public static class DaoConfig {
        private Context context;
        private String dbName;
        private int dbVersion = 1;
        private boolean debug;

        public void setContext(Context context) {
            this.context = context;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    private FlyingDB(DaoConfig config, boolean debug) {
        // Debug logging is on if either the create argument or the config asks for it.
        this.debug = debug || config.debug;
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Opens the database the config names; debug logs each statement.
     */
    public static FlyingDB create(DaoConfig config, boolean debug) {
        // No database is opened here; the helper opens it at the first db(...) call.
        return new FlyingDB(config, debug);
    }

    /**
     * Inserts the entity, or replaces the row with the same id.
     */
    public void saveOrUpdate(Object entity) {
        // Every column, the id included, goes into one row, and CONFLICT_REPLACE turns a clash on
        // the primary key into a replacement of the whole row.
        TableInfo table = tableOf(entity.getClass());
        ContentValues values = new ContentValues();
        table.id.putValue(values, entity);
        for (Property property : table.properties) {
            property.putValue(values, entity);
        }
        log("REPLACE INTO " + table.name + " " + values);
        db(table).insertWithOnConflict(table.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(Object entity) {
        // Reads the id from the entity's field, then deletes by that value.
        deleteById(entity.getClass(), tableOf(entity.getClass()).id.getValue(entity));
    }

    public void deleteById(Class<?> clazz, Object id) {
        TableInfo table = tableOf(clazz);
        log("DELETE FROM " + table.name + " WHERE " + table.id.getColumn() + " = " + id);
        // The id is bound as a string argument; only the log line puts it inline in the SQL text.
        db(table).delete(table.name, table.id.getColumn() + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll(Class<?> clazz) {
        TableInfo table = tableOf(clazz);
        log("DELETE FROM " + table.name);
        db(table).delete(table.name, null, null);
    }

    /**
     * The row with the given id, or null.
     */
    public <T> T findById(Object id, Class<T> clazz) {
        TableInfo table = tableOf(clazz);
        log("SELECT * FROM " + table.name + " WHERE " + table.id.getColumn() + " = " + id);
        List<T> result = read(clazz, table, db(table).query(table.name, null, table.id.getColumn() + " = ?",
                new String[]{String.valueOf(id)}, null, null, null));
        // A primary key gives at most one row, and an empty result maps to null.
        return result.isEmpty() ? null : result.get(0);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAll(clazz, null);
    }

    /**
     * All rows, sorted by the given ORDER BY clause (without the keywords), or unsorted for null.
     */
    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        TableInfo table = tableOf(clazz);
        // orderBy is passed into the SQL unchanged, for example "name DESC".
        log("SELECT * FROM " + table.name + (orderBy == null ? "" : " ORDER BY " + orderBy));
        return read(clazz, table, db(table).query(table.name, null, null, null, null, null, orderBy));
    }

    /**
     * The rows a full SELECT statement on the class's table returns.
     */
    public <T> List<T> findAllBySql(Class<T> clazz, String sql) {
        // The table is still looked up and created first, so a raw query on a class's table does
        // not fail on a fresh database.
        TableInfo table = tableOf(clazz);
        log(sql);
        return read(clazz, table, db(table).rawQuery(sql, null));
    }

    /**
     * Builds one object per row with the no-arg constructor, which may be private. A class without
     * one, or a failing constructor, surfaces as IllegalArgumentException, and the cursor is
     * closed in every case.
     */
    private <T> List<T> read(Class<T> clazz, TableInfo table, Cursor cursor) {
        List<T> result = new ArrayList<T>();
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                readColumn(table.id, entity, cursor);
                for (Property property : table.properties) {
                    readColumn(property, entity, cursor);
                }
                result.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot build " + clazz.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Columns missing from the cursor, as from a narrower SELECT in findAllBySql, are skipped, so
     * those fields keep their constructed values.
     */
    private static void readColumn(Property property, Object entity, Cursor cursor) {
        int index = cursor.getColumnIndex(property.getColumn());
        if (index >= 0) {
            property.readValue(entity, cursor, index);
        }
    }

    /**
     * The writable database, with the table created if it is not there yet.
     */
    private SQLiteDatabase db(TableInfo table) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The check and the create run under one lock, so two threads cannot both issue the
        // statement for the same table.
        synchronized (checkedTables) {
            if (!checkedTables.contains(table.name)) {
                // For a class with @Table(name = "note") and an int field marked @Property(column
                // = "count"), this produces "CREATE TABLE IF NOT EXISTS note (<id column and type>
                // PRIMARY KEY, count INTEGER)".
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name).append(" (")
                        .append(table.id.getColumn()).append(' ').append(table.id.getSqlType()).append(" PRIMARY KEY");
                for (Property property : table.properties) {
                    sql.append(", ").append(property.getColumn()).append(' ').append(property.getSqlType());
                }
                sql.append(')');
                log(sql.toString());
                db.execSQL(sql.toString());
                // The name is recorded only after execSQL succeeds, so a failed create is tried
                // again on the next call.
                checkedTables.add(table.name);
            }
        }
        return db;
    }

    private void log(String sql) {
        if (debug) {
            logger.d(sql);
        }
    }

    private static TableInfo tableOf(Class<?> clazz) {
        synchronized (TABLE_INFOS) {
            TableInfo info = TABLE_INFOS.get(clazz);
            if (info == null) {
                info = new TableInfo(clazz);
                TABLE_INFOS.put(clazz, info);
            }
            return info;
        }
    }

    /**
     * The table name and mapped columns of a model class, read from its annotations.
     */
    private static class TableInfo {
        final String name;
        Id id;
        final List<Property> properties = new ArrayList<Property>();

        TableInfo(Class<?> clazz) {
            Table table = clazz.getAnnotation(Table.class);
            // Without @Table, the table is named after the class's simple name.
            name = table != null ? table.name() : clazz.getSimpleName();
            // Fields are collected from the class itself up through its superclasses, stopping
            // before Object.
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    com.belvinor.flying.annotation.sqlite.Id idColumn =
                            field.getAnnotation(com.belvinor.flying.annotation.sqlite.Id.class);
                    com.belvinor.flying.annotation.sqlite.Property column =
                            field.getAnnotation(com.belvinor.flying.annotation.sqlite.Property.class);
                    // The first @Id found, in getDeclaredFields order and subclass first, becomes
                    // the key. A later field marked with both @Id and @Property becomes an
                    // ordinary column, and one marked only with @Id is ignored.
                    if (idColumn != null && id == null) {
                        id = new Id();
                        id.setColumn(idColumn.column());
                        id.setField(field);
                    } else if (column != null) {
                        Property property = new Property();
                        property.setColumn(column.column());
                        property.setField(field);
                        properties.add(property);
                    }
                }
            }
            if (id == null) {
                throw new IllegalArgumentException(clazz.getName() + " has no @Id field");
            }
        }
    }
}
