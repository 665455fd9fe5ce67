package com.activeandroid.query;

import com.activeandroid.Model;

/** Stand-in for ActiveAndroid (not served by a registry): DELETE query builder. */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
