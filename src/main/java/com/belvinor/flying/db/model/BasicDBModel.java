package com.belvinor.flying.db.model;

/**
 * A row model stored by FlyingDB.
 */
public interface BasicDBModel {

    String getId();

    void setId(String id);
}
