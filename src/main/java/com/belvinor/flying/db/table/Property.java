package com.belvinor.flying.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

/**
 * One mapped column of a FlyingDB table: its name and the model field that holds its value.
 * Fields of type String, int, long, short, float, double, boolean and their boxed forms map to
 * TEXT, INTEGER and REAL columns.
 */
public class Property {

    private String column;
    private Field field;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        field.setAccessible(true);
        this.field = field;
    }

    public String getSqlType() {
        Class<?> type = field.getType();
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    public Object getValue(Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the entity's value of this column into values; booleans are stored as 1 or 0.
     */
    public void putValue(ContentValues values, Object entity) {
        Object value = getValue(entity);
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else {
                values.put(column, ((Number) value).longValue());
            }
        } else {
            values.put(column, value.toString());
        }
    }

    /**
     * Sets the entity's field from the cursor's current row; a NULL leaves a primitive field as it
     * is.
     */
    public void readValue(Object entity, Cursor cursor, int index) {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                set(entity, null);
            }
            return;
        }
        Object value;
        if (type == String.class) {
            value = cursor.getString(index);
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(index);
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(index);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getInt(index) != 0;
        } else {
            throw new IllegalArgumentException("unsupported column type " + type + " of " + column);
        }
        set(entity, value);
    }

    private void set(Object entity, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
