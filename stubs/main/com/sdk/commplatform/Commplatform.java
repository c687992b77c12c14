/*
 * Stand-in for the commplatform billing SDK, which can't be had here. It initialises, lists the
 * store's products and confirms an exit, but no payment ever goes through: every payment and every
 * order query answers unpaid (COM_PLATFORM_ERROR_PAY_FAILURE).
 */
package com.sdk.commplatform;

import android.content.Context;

import com.sdk.commplatform.entry.AppInfo;
import com.sdk.commplatform.entry.OrderInfo;
import com.sdk.commplatform.entry.PayResult;
import com.sdk.commplatform.entry.Payment;
import com.sdk.commplatform.entry.PaymentState;
import com.sdk.commplatform.entry.QueryPayment;
import com.sdk.commplatform.entry.SkuDetail;

import java.util.ArrayList;
import java.util.List;

public class Commplatform {
    private static final int COM_PLATFORM_SUCCESS = 0;
    private static final int COM_PLATFORM_ERROR_PAY_FAILURE = -18003;

    private static final Commplatform instance = new Commplatform();

    /** The store's products. */
    private final List<SkuDetail> skuDetails = new ArrayList<SkuDetail>();

    private Commplatform() {
        skuDetails.add(new SkuDetail("coins_100", "100 Coins", "A bag of 100 coins", "$0.99", "USD", 0.99));
        skuDetails.add(new SkuDetail("coins_500", "500 Coins", "A chest of 500 coins", "$3.99", "USD", 3.99));
    }

    public static Commplatform getInstance() {
        return instance;
    }

    public void Init(int screenOrientation, AppInfo appInfo, CallbackListener<Integer> listener) {
        listener.callback(COM_PLATFORM_SUCCESS, appInfo.getAppId());
    }

    public void getSkuDetails(Context context, CallbackListener<List<SkuDetail>> listener) {
        listener.callback(COM_PLATFORM_SUCCESS, new ArrayList<SkuDetail>(skuDetails));
    }

    /** Returns 0: the payment was launched. Its result comes to the second listener, unpaid. */
    public int uniPayExt2(Payment payment, Context context, CallbackListener<OrderInfo> orderListener,
                          CallbackListener<PayResult> payListener) {
        orderListener.callback(COM_PLATFORM_SUCCESS, new OrderInfo());
        payListener.callback(COM_PLATFORM_ERROR_PAY_FAILURE, new PayResult());
        return COM_PLATFORM_SUCCESS;
    }

    public void queryPayment(QueryPayment queryPayment, Context context, CallbackListener<PaymentState> listener) {
        listener.callback(COM_PLATFORM_ERROR_PAY_FAILURE, new PaymentState(queryPayment.getTradeNo()));
    }

    /** The player confirms the exit: the exit listener answers. */
    public void gameResumeOrExit(Context context, CallbackListener<Integer> resume, CallbackListener<Integer> exit) {
        exit.callback(COM_PLATFORM_SUCCESS, 0);
    }

    public void destroy() {
    }
}
