package com.galritro.apac.common.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galritro.apac.common.db.model.Config;

/**
 * The settings database: one instance per process, queried on the main thread too.
 */
@Database(entities = {Config.class}, version = 1, exportSchema = false)
public abstract class CommonDatabase extends RoomDatabase {
    private static volatile CommonDatabase instance;

    public abstract ConfigDao configDao();

    /**
     * Once built, the instance is returned without touching the context, so callers that have no
     * context yet (field initializers of an activity) get it too.
     */
    public static CommonDatabase get(Context context) {
        CommonDatabase db = instance;
        if (db != null) {
            return db;
        }
        synchronized (CommonDatabase.class) {
            if (instance == null) {
                instance = Room.databaseBuilder(context.getApplicationContext(), CommonDatabase.class, "common.db")
                        .allowMainThreadQueries()
                        .build();
            }
            return instance;
        }
    }
}
