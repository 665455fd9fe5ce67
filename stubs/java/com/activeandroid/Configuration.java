package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for ActiveAndroid (not served by a registry): database name, version and model classes. */
public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Builder b) {
        context = b.context;
        databaseName = b.databaseName;
        databaseVersion = b.databaseVersion;
        modelClasses = b.modelClasses;
    }

    public static class Builder {
        private final Context context;
        private String databaseName = "Application.db";
        private int databaseVersion = 1;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<Class<? extends Model>>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String name) {
            databaseName = name;
            return this;
        }

        public Builder setDatabaseVersion(int version) {
            databaseVersion = version;
            return this;
        }

        /**
         * Models come only from this call here; ActiveAndroid's builder finds them in the manifest
         * or by scanning the app when none are added.
         */
        public Builder addModelClass(Class<? extends Model> cls) {
            modelClasses.add(cls);
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
