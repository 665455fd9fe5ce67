package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for ActiveAndroid (not served by a registry): SET/WHERE part of an Update. */
public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private final List<Object> args = new ArrayList<Object>();
    private String where;

    Set(Class<? extends Model> type, String set, Object[] setArgs) {
        this.type = type;
        this.set = set;
        args.addAll(Arrays.asList(setArgs));
    }

    /**
     * Each call appends its arguments after any earlier ones, including those of a previous where
     * call; ActiveAndroid's where clears the previous where arguments first.
     */
    public Set where(String where, Object... whereArgs) {
        this.where = where;
        args.addAll(Arrays.asList(whereArgs));
        return this;
    }

    public void execute() {
        Queries.database().execSQL("UPDATE " + Queries.tableName(type) + " SET " + set
                + (where == null ? "" : " WHERE " + where), Queries.toArgs(args));
    }
}
