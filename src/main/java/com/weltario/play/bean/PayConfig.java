/*
 * ORMLite row of table pay_config, created by DBManager and read and written through BaseDao.
 */
package com.weltario.play.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** One order of the game: referenceId is the store SKU, orderid the game's order id. */
@DatabaseTable(tableName = "pay_config")
public class PayConfig {
    /**
     * Primary key, so newOrUpdate with an orderid already stored overwrites that row instead of
     * adding a second one.
     */
    @DatabaseField(id = true)
    private String orderid;
    @DatabaseField
    private String referenceId;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }
}
