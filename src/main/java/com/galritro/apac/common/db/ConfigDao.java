package com.galritro.apac.common.db;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galritro.apac.common.db.model.Config;

@Dao
public interface ConfigDao {

    /**
     * Replaces the row with the same environment, scope and key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(Config config);

    @Query("DELETE FROM config WHERE environment = :environment AND scope = :scope AND `key` = :key")
    void delete(String environment, String scope, String key);

    @Nullable
    @Query("SELECT * FROM config WHERE environment = :environment AND scope = :scope AND `key` = :key")
    Config findConfig(String environment, String scope, String key);

    /**
     * Emits null while the row is missing.
     */
    @Query("SELECT * FROM config WHERE environment = :environment AND scope = :scope AND `key` = :key")
    LiveData<Config> findConfigLiveData(String environment, String scope, String key);

    /**
     * True when the code is listed in the (environment, COMMON, enabled.services) JSON array.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM config WHERE environment = :environment AND scope = 'COMMON'"
            + " AND `key` = 'enabled.services' AND value LIKE '%\"' || :code || '\"%')")
    LiveData<Boolean> isServiceEnabled(String environment, String code);

    @Query("SELECT EXISTS(SELECT 1 FROM config WHERE environment = :environment AND scope = 'COMMON'"
            + " AND `key` = 'enabled.services' AND value LIKE '%\"' || :code || '\"%')")
    boolean isServiceEnabledSync(String environment, String code);

    /**
     * The (environment, COMMON, enabled.services) row; null while the device has none.
     */
    @Query("SELECT * FROM config WHERE environment = :environment AND scope = 'COMMON' AND `key` = 'enabled.services'")
    LiveData<Config> getAllEnabledServices(String environment);
}
