package com.activeandroid.query;

import com.activeandroid.Model;

/** Stand-in for ActiveAndroid (not served by a registry): SELECT * query builder. */
public final class Select {
    /**
     * This always selects every column; ActiveAndroid's Select can also take column names.
     */
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
