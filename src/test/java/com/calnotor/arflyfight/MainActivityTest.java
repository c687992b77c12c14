/*
 * Robolectric tests of MainActivity's bridge between Unity and the billing SDK. Commands go in
 * through unity2commplatform, and answers are read back from the "Unity" log entries. Without a
 * shadow, the SDK on the test classpath answers a payment as unpaid (result -18003).
 * PaidCommplatform replaces its pay and query calls to answer as paid. Orders awaiting
 * confirmation are kept in PaymentTableAdapter's table, which the tests inspect directly.
 */
package com.calnotor.arflyfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import com.hw.complatform.database.PaymentTableAdapter;
import com.sdk.commplatform.CallbackListener;
import com.sdk.commplatform.Commplatform;
import com.sdk.commplatform.entry.OrderInfo;
import com.sdk.commplatform.entry.PayResult;
import com.sdk.commplatform.entry.Payment;
import com.sdk.commplatform.entry.PaymentState;
import com.sdk.commplatform.entry.QueryPayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * appid 1001 comes back as the stored order's thirdAppId, "1001".
     */
    private static final String INIT = "{command: 'init', appid: 1001, appkey: 'key', debugflag: true}";
    private MainActivity activity;

    /** Test-only: the billing SDK as it answers a player who has paid. */
    @Implements(Commplatform.class)
    public static class PaidCommplatform {
        @Implementation
        public int uniPayExt2(Payment payment, Context context, CallbackListener<OrderInfo> orderListener,
                              CallbackListener<PayResult> payListener) {
            // This shadow answers the pay listener synchronously with code 0 and an empty
            // PayResult; the order listener is never called.
            payListener.callback(0, new PayResult());
            return 0;
        }

        @Implementation
        public void queryPayment(QueryPayment queryPayment, Context context, CallbackListener<PaymentState> listener) {
            // Every query is answered with code 0 and a state carrying the queried trade number.
            listener.callback(0, new PaymentState(queryPayment.getTradeNo()));
        }
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The messages sent to Unity's commplatform object so far. */
    private static List<JSONObject> sent() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(new JSONObject(item.msg.substring("commplatform.handleCommPlatformMsg: ".length())));
        return messages;
    }

    private static JSONObject last() throws Exception {
        List<JSONObject> messages = sent();
        // This throws when nothing has been sent yet, because index -1 is out of bounds.
        return messages.get(messages.size() - 1);
    }

    private void pay(String productId, String tradeNo) {
        // The command is built by concatenation, so product ids and trade numbers must not contain
        // a single quote.
        activity.unity2commplatform("{command: 'pay', productid: '" + productId + "', note: 'n', tradeno: '" + tradeNo + "'}");
    }

    @Test
    public void initSendsTheStoresProducts() throws Exception {
        // Init answers with the store's product list as a getskudetails message.
        activity.unity2commplatform(INIT);
        JSONObject skus = last();
        assertEquals("getskudetails", skus.getString("command"));
        assertEquals(2, skus.getJSONArray("skudetails").length());
        JSONObject sku = skus.getJSONArray("skudetails").getJSONObject(0);
        assertEquals("coins_100", sku.getString("productid"));
        assertEquals("$0.99", sku.getString("price"));
    }

    @Test
    public void payIsRefusedBeforeInitAndForAnUnknownProduct() throws Exception {
        // Before init, pay answers errorback with msg noinit.
        pay("coins_100", "T1");
        assertEquals("errorback", last().getString("command"));
        assertEquals("noinit", last().getString("msg"));

        activity.unity2commplatform(INIT);
        // After init, an unknown product answers noproduct and stores no order.
        pay("no_such_product", "T1");
        assertEquals("noproduct", last().getString("msg"));
        assertTrue(PaymentTableAdapter.query(activity).isEmpty());
    }

    @Test
    public void unpaidPaymentIsReportedAndItsOrderDropped() throws Exception {
        activity.unity2commplatform(INIT);
        // The unpaid answer is passed on as a payback with the SDK's code and the trade number,
        // and the order is not kept.
        pay("coins_500", "T1");
        JSONObject payback = last();
        assertEquals("payback", payback.getString("command"));
        assertEquals(-18003, payback.getInt("result"));
        assertEquals("T1", payback.getString("tradeno"));
        assertTrue(PaymentTableAdapter.query(activity).isEmpty());
    }

    @Test
    @Config(shadows = PaidCommplatform.class)
    public void paidOrderIsKeptUntilQueryorderReportsIt() throws Exception {
        activity.unity2commplatform(INIT);
        // A paid order is kept under its trade number until queryorder reports it.
        pay("coins_500", "T1");
        assertEquals(0, last().getInt("result"));
        Payment stored = PaymentTableAdapter.queryByOrderId(activity, "T1");
        assertEquals("coins_500", stored.getProductId());
        assertEquals("1001", stored.getThirdAppId());

        // queryorder reports the stored paid order as querypayback and then deletes it.
        activity.unity2commplatform("{command: 'queryorder'}");
        JSONObject query = last();
        assertEquals("querypayback", query.getString("command"));
        assertEquals("coins_500", query.getString("productid"));
        assertEquals("T1", query.getString("tradeno"));
        assertNull(PaymentTableAdapter.queryByOrderId(activity, "T1"));
    }

    @Test
    public void queryorderDropsAnUnpaidOrderWithoutReport() throws Exception {
        // The order is inserted straight into the table without init or pay. The unshadowed query
        // treats it as unpaid, so queryorder removes it and sends nothing.
        Payment payment = new Payment();
        payment.setTradeNo("T9");
        payment.setProductId("coins_100");
        PaymentTableAdapter.insert(activity, payment);
        activity.unity2commplatform("{command: 'queryorder'}");
        assertTrue(sent().isEmpty());
        assertTrue(PaymentTableAdapter.query(activity).isEmpty());
    }

    @Test
    @Config(shadows = PaidCommplatform.class)
    public void deleteorderDropsTheOrder() throws Exception {
        activity.unity2commplatform(INIT);
        pay("coins_100", "T1");
        pay("coins_100", "T2");
        // deleteorder removes only the named trade number, so T2 stays stored.
        activity.unity2commplatform("{command: 'deleteorder', tradeno: 'T1'}");
        assertNull(PaymentTableAdapter.queryByOrderId(activity, "T1"));
        assertNotNull(PaymentTableAdapter.queryByOrderId(activity, "T2"));
    }

    @Test
    public void exitFinishesTheActivityAndKillsTheProcess() {
        // exit both finishes the activity and kills the app's own process, which ShadowProcess
        // records instead of dying.
        activity.unity2commplatform("{command: 'exit'}");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
