/*
 * A Room entity for one row of the config table, where environment, scope and key together
 * identify the row. ConfigDao's add overwrites a row that has the same three values. Value,
 * creation time and source are optional text with no checks.
 */
package com.galritro.apac.common.db.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One setting: a value for a key in a scope (a service code or COMMON) under an environment.
 */
@Entity(tableName = "config", primaryKeys = {"environment", "scope", "key"})
public class Config {
    // The key columns start as "" and are marked NonNull, because Room does not allow null in the
    // columns of a composite primary key.
    @NonNull
    private String environment = "";
    @NonNull
    private String scope = "";
    @NonNull
    private String key = "";
    private String value;
    // BaseApplication writes this as ISO-8601 text with an offset, for example
    // 2019-03-06T15:22:00+11:00.
    private String createdAt;
    private String source;

    // Room creates rows with this no-argument constructor and then fills them through the setters.
    public Config() {
    }

    @NonNull
    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(@NonNull String environment) {
        this.environment = environment;
    }

    @NonNull
    public String getScope() {
        return scope;
    }

    public void setScope(@NonNull String scope) {
        this.scope = scope;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
