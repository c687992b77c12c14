/*
 * Stand-in for the commplatform billing SDK's PaymentState, which can't be had here: the state of
 * one queried order.
 */
package com.sdk.commplatform.entry;

public class PaymentState {
    private final String tradeNo;

    public PaymentState(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }
}
