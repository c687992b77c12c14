/*
 * Stand-in for the commplatform billing SDK's QueryPayment, which can't be had here: which order
 * to query.
 */
package com.sdk.commplatform.entry;

public class QueryPayment {
    private String tradeNo;
    private String thirdAppId;

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getThirdAppId() {
        return thirdAppId;
    }

    public void setThirdAppId(String thirdAppId) {
        this.thirdAppId = thirdAppId;
    }
}
