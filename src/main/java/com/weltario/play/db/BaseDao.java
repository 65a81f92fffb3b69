/*
 * Wraps an ORMLite Dao keyed by String; only DBManager.getDao builds one, since the constructor is
 * package-private.
 */
package com.weltario.play.db;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/** Stores and reads one bean type by its String id. */
public class BaseDao<T> {
    private final Dao<T, String> dao;

    BaseDao(Dao<T, String> dao) {
        this.dao = dao;
    }

    /**
     * Inserts when no row has obj's id, else updates that row.
     */
    public void newOrUpdate(T obj) throws SQLException {
        dao.createOrUpdate(obj);
    }

    /** Null when no row has that id. */
    public T queryById(String id) throws SQLException {
        return dao.queryForId(id);
    }
}
