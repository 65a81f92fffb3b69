/*
 * ORMLite row of table user_config, holding a ticket under a String primary key; DBManager creates
 * the table and BaseDao stores and reads it.
 */
package com.weltario.play.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** The logged-in user; the SDK keeps it under id "1". */
@DatabaseTable(tableName = "user_config")
public class UserConfig {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String ticket;

    public void setId(String id) {
        this.id = id;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
