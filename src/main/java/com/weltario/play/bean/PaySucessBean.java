/*
 * Holds a server answer as a code, a message and a data part with a value, a currency and a
 * transaction id. It has no setters, so it can only be filled by reflection, as Gson's fromJson
 * does in NutsGameUtils.StringToBaen.
 */
package com.weltario.play.bean;

/** The server's answer to notifyGoogle. */
public class PaySucessBean {
    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private double nutsValue;
        private String tradeCurrency;
        private long transactionId;

        public double getNutsValue() {
            return nutsValue;
        }

        public String getTradeCurrency() {
            return tradeCurrency;
        }

        public long getTransactionId() {
            return transactionId;
        }
    }
}
