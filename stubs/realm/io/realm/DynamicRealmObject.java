// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. An untyped
// row as migrations read and change it. Written in Java so that getString has a platform type, as
// the callers use it both as nullable and as non-null.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DynamicRealmObject {
    final RealmStore store;
    final RawRow row;

    DynamicRealmObject(RealmStore store, RawRow row) {
        this.store = store;
        this.row = row;
    }

    public Object get(String fieldName) {
        row.field(fieldName);
        Object value = row.getValues().get(fieldName);
        if (value instanceof RawRow) return new DynamicRealmObject(store, (RawRow) value);
        if (value instanceof List) {
            // The list is a fresh copy, so adding to it or removing from it leaves the row
            // unchanged, unlike Realm, whose getList gives a managed list backed by the object.
            RealmList<DynamicRealmObject> list = new RealmList<>();
            for (Object item : (List<?>) value) list.add(new DynamicRealmObject(store, (RawRow) item));
            return list;
        }
        return value;
    }

    public void set(String fieldName, Object value) {
        row.field(fieldName);
        if (value instanceof DynamicRealmObject) {
            value = ((DynamicRealmObject) value).row;
        } else if (value instanceof List) {
            List<RawRow> rows = new ArrayList<>();
            for (Object item : (List<?>) value) rows.add(((DynamicRealmObject) item).row);
            value = rows;
        }
        // Writes straight into the row with no write-transaction check, unlike Realm, which throws
        // IllegalStateException when an object is changed outside a transaction.
        row.getValues().put(fieldName, value);
    }

    public String getString(String fieldName) { return (String) get(fieldName); }
    public DynamicRealmObject getObject(String fieldName) { return (DynamicRealmObject) get(fieldName); }
    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String fieldName) { return (RealmList<DynamicRealmObject>) get(fieldName); }
    public void setString(String fieldName, String value) { set(fieldName, value); }
    public void setDate(String fieldName, Date value) { set(fieldName, value); }
    public void setBoolean(String fieldName, boolean value) { set(fieldName, value); }
    public void setInt(String fieldName, int value) { set(fieldName, value); }
    public void setObject(String fieldName, DynamicRealmObject value) { set(fieldName, value); }
    public void setList(String fieldName, RealmList<DynamicRealmObject> list) { set(fieldName, list); }

    /** The rows of srcClassName whose srcFieldName links to, or lists, this row. */
    public RealmResults<DynamicRealmObject> linkingObjects(String srcClassName, String srcFieldName) {
        RealmQuery<DynamicRealmObject> query = new DynamicRealm(store).where(srcClassName);
        List<DynamicRealmObject> found = new ArrayList<>();
        for (RawRow source : store.rawRows(srcClassName)) {
            source.field(srcFieldName);
            Object value = source.getValues().get(srcFieldName);
            if (value == row || (value instanceof List && ((List<?>) value).contains(row))) {
                found.add(new DynamicRealmObject(store, source));
            }
        }
        return new RealmResults<>(query, found);
    }

    public void deleteFromRealm() {
        store.deleteRawRows(java.util.Collections.singletonList(row));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DynamicRealmObject && ((DynamicRealmObject) other).row == row;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(row);
    }
}
