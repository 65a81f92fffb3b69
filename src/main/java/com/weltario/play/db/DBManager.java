/*
 * Opens the SDK's SQLite file through an ORMLite open helper and creates both tables the first
 * time the file is made. init stores the one instance that getInstance returns, and getDao hands
 * out a BaseDao per bean class. init must run first, because getInstance is null before it.
 */
package com.weltario.play.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.weltario.play.bean.PayConfig;
import com.weltario.play.bean.UserConfig;

import java.sql.SQLException;

/** The SDK's SQLite database through ORMLite: tables for PayConfig and UserConfig. */
public class DBManager {
    private final static String DB_NAME = "nuts_sdk.db";
    /**
     * Raising this makes the helper call onUpgrade, instead of onCreate, for files made at a lower
     * version.
     */
    private final static int DB_VERSION = 1;
    private static DBManager instance;
    private final OrmLiteSqliteOpenHelper helper;

    private DBManager(Context context) {
        helper = new OrmLiteSqliteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
                try {
                    TableUtils.createTable(connectionSource, PayConfig.class);
                    TableUtils.createTable(connectionSource, UserConfig.class);
                } catch (SQLException e) {
                    // onCreate cannot throw a checked exception, so the failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void init(Context context) {
        // The application context keeps the static instance from holding an activity; each call
        // replaces the instance.
        instance = new DBManager(context.getApplicationContext());
    }

    public static DBManager getInstance() {
        return instance;
    }

    public <T> BaseDao<T> getDao(Class<T> clazz) throws SQLException {
        Dao<T, String> dao = helper.getDao(clazz);
        return new BaseDao<T>(dao);
    }
}
