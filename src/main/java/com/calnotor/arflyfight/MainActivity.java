/*
 * Bridges a Unity game and a payment platform SDK. Unity sends JSON commands as strings to
 * unity2commplatform, which passes them to the init, order query, pay, delete and exit handlers.
 * Replies go back to Unity as JSON strings through the commplatform2unity overloads. Payments only
 * work once init has succeeded and the SKU list callback has stored a list. Each payment is
 * written to the local payment table before the platform is called, and stays there until it fails
 * or is cancelled, or until Unity sends deleteorder, so that a later queryorder can report it
 * again.
 */
package com.calnotor.arflyfight;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.hw.complatform.database.PaymentTableAdapter;
import com.sdk.commplatform.CallbackListener;
import com.sdk.commplatform.Commplatform;
import com.sdk.commplatform.entry.AppInfo;
import com.sdk.commplatform.entry.OrderInfo;
import com.sdk.commplatform.entry.PayResult;
import com.sdk.commplatform.entry.Payment;
import com.sdk.commplatform.entry.PaymentState;
import com.sdk.commplatform.entry.QueryPayment;
import com.sdk.commplatform.entry.SkuDetail;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    protected final static String TAG = "ARFLYFIGHT";
    private AppInfo appInfo;
    /**
     * Set only by the GetSkuDetails callback on success; PayHandle answers "noinit" while this is
     * still null.
     */
    protected List<SkuDetail> m_SkuDetails;
    /**
     * Assigned in onCreate and used as the Context for PaymentTableAdapter from the SDK callbacks,
     * so commands that touch the table must arrive after onCreate.
     */
    private Context mainActivity;
    /**
     * Stays false until InitHandle reads "debugflag", so nothing that happens before init is
     * logged.
     */
    private boolean debugFlag = false;
    /**
     * Set at the start of a payment request and cleared in the pay result callback or when the
     * platform refuses to start the payment.
     */
    private Boolean isPaying = false;
    /**
     * Set only when Init reports code 0; PayHandle checks it together with m_SkuDetails.
     */
    private boolean isInitSuccessed = false;

    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the platform singleton when the activity goes away.
        Commplatform.getInstance().destroy();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        if (debugFlag) Log.d(TAG, "onResume()");

        if (isPaying) {
        }
    }



    /**
     * 初始化
     */
    private void InitHandle(JSONObject initJson) {
        // Kept in a field because PayHandle later reads the app id from it for the payment's
        // ThirdAppId.
        appInfo = new AppInfo();

        // "appid", "appkey" and "debugflag" are all required; if any is missing, the JSONException
        // returns before Init is called, so isInitSuccessed stays false and pay requests get
        // "noinit".
        try {
            int appId = initJson.getInt("appid");
            String appKey = initJson.getString("appkey");
            debugFlag = initJson.getBoolean("debugflag");
            appInfo.setAppId(appId);
            appInfo.setAppKey(appKey);
            appInfo.setCtx(this);
            appInfo.setVersionCheckStatus(0);
        } catch (JSONException e) {
            if (debugFlag) Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
            return;
        }

        Commplatform.getInstance().Init(0, appInfo, new CallbackListener<Integer>() {
            @Override
            public void callback(int code, Integer id) {
                // On success the SKU list is requested right away; it arrives asynchronously, so a
                // pay request sent before it lands still gets "noinit".
                if (code == 0) {
                    isInitSuccessed = true;
                    GetSkuDetails();
                    if (debugFlag) {
                    }
                } else if (code == -9990) {
                    // The force-close result finishes the activity.
                    if (debugFlag) Log.e(TAG, "初始化失败，COM_PLATFORM_ERROR_FORCE_CLOSE");
                    finish();

                } else if (code == -9991) {
                    // For this code, and for any other unlisted code, isInitSuccessed stays false
                    // and Unity is not told.
                    if (debugFlag) Log.e(TAG, "初始化失败，COM_PLATFORM_ERROR_ONLINE_CHECK_FAILURE");
                }
            }
        });
    }

    /**
     * 查单
     */
    private void QueryOrderHandle() {
        //先检查是否有漏单
        ArrayList<Payment> payInfoList = PaymentTableAdapter.query(mainActivity);

        if (debugFlag) Log.e(TAG, "查询漏单情况.数量：" + payInfoList.size());

        // Each stored row is re-queried with its trade number and third app id; each query answers
        // in its own callback, so Unity can get one "querypayback" per order.
        if (payInfoList != null && payInfoList.size() > 0) {
            //有漏单
            for (Payment payment : payInfoList) {
                QueryPayment queryPayment = new QueryPayment();
                queryPayment.setTradeNo(payment.getTradeNo());
                queryPayment.setThirdAppId(payment.getThirdAppId());
                if (debugFlag) Log.e(TAG, "TradeNo:" + queryPayment.getTradeNo() + " ThirdAppId:" + queryPayment.getThirdAppId());
                // The stored note is passed along so it can be echoed back to Unity with the
                // result.
                checkPay(queryPayment, payment.getNote());

            }
        }
    }

    /**
     * 查单检查
     */
    private void checkPay(final QueryPayment queryPayment, final String note) {

        Commplatform.getInstance().queryPayment(queryPayment, this, new CallbackListener<PaymentState>() {

            @Override
            public void callback(int code, final PaymentState payState) {

                if (debugFlag) Log.e(TAG, "漏单查询返回:" + code + " " + queryPayment.getTradeNo());
                // On code 0 the product id is read back from the stored row and sent to Unity as
                // "querypayback" with result 0.
                if (code == 0) {
                    if (debugFlag) Log.e(TAG, "漏单查询返回:" + payState.getTradeNo());
                    String tradeNo = queryPayment.getTradeNo();
                    Payment payment = PaymentTableAdapter.queryByOrderId(mainActivity, tradeNo);

                    try {
                        JSONObject payResultJson = new JSONObject();
                        payResultJson.put("command", "querypayback");
                        payResultJson.put("result", code);
                        payResultJson.put("productid", payment.getProductId());
                        payResultJson.put("tradeno", tradeNo);
                        payResultJson.put("note", note);
                        commplatform2unity(payResultJson);
                    } catch (JSONException e) {
                        if (debugFlag) Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
                    }

                    // The row is deleted only after the message has been sent, so the same order
                    // is not reported on the next query.
                    PaymentTableAdapter.deleteByOrderId(mainActivity, tradeNo);
                } else if (code == -19032) {
                    PaymentTableAdapter.deleteByOrderId(mainActivity, queryPayment.getTradeNo());
                } else if (code == -18003) {
                    PaymentTableAdapter.deleteByOrderId(mainActivity, queryPayment.getTradeNo());
                } else if (code == -10) {
                    PaymentTableAdapter.deleteByOrderId(mainActivity, queryPayment.getTradeNo());
                }
            }
        });
    }

    /**
     * 取skudetail信息
     */
    private void GetSkuDetails() {
        Commplatform.getInstance().getSkuDetails(this, new CallbackListener<List<SkuDetail>>() {
            @Override
            public void callback(int resultCode, List<SkuDetail> skuDetails) {
                // On failure the previous list is kept (null on the first call), and the message
                // below is still built from it.
                if (resultCode == 0 && skuDetails != null) {
                    m_SkuDetails = skuDetails;
                } else {
                    if (debugFlag) Log.i(TAG, "Get SkuDetails Failure:" + resultCode);
                }

                // Unity always gets a "getskudetails" reply, e.g.
                // {"skudetails":[{"productid":"p1","price":...}],"command":"getskudetails"}, with
                // an empty array when no list is held.
                try {
                    JSONObject skuJsonObj = new JSONObject();
                    JSONArray skuDetailArr = new JSONArray();
                    if (m_SkuDetails != null) {
                        for (SkuDetail skuDetailInfo : m_SkuDetails) {
                            JSONObject skuDetail = new JSONObject();
                            skuDetail.put("productid", skuDetailInfo.productId);
                            skuDetail.put("price", skuDetailInfo.price);
                            skuDetailArr.put(skuDetail);
                            if (debugFlag)
                                Log.e(TAG, skuDetailInfo.title + "," + skuDetailInfo.productId + "," + skuDetailInfo.price + "," + skuDetailInfo.description + "," + skuDetailInfo.price_currency_code + "," + skuDetailInfo.price_amount);
                        }
                    }
                    skuJsonObj.put("skudetails", skuDetailArr);
                    commplatform2unity("getskudetails", skuJsonObj);

                } catch (JSONException e) {
                    if (debugFlag) Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
                }

            }
        });
    }

    /**
     * 支付
     */
    private void PayHandle(JSONObject payInfo) {

        try {
            // Unity gets an "errorback" with msg "noinit" until init succeeded and a SKU list is
            // held.
            if (!isInitSuccessed || m_SkuDetails == null) {
                if (debugFlag) Log.i(TAG, "没有商品列表,请先初始化SDK");

                try {
                    JSONObject payResultJson = new JSONObject();
                    payResultJson.put("command", "errorback");
                    payResultJson.put("msg", "noinit");
                    commplatform2unity(payResultJson);
                } catch (JSONException e) {
                    if (debugFlag) Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
                }
                return;
            }

            // "productid" and "note" are required; if one is missing, the outer catch only logs
            // and Unity gets no reply.
            String productId = payInfo.getString("productid");
            String note = payInfo.getString("note");
            isPaying = true;


            //检查商品
            SkuDetail targetSku = null;
            // Linear search; the first SKU whose productId matches is used.
            for (SkuDetail skuDetail : m_SkuDetails) {
                if (skuDetail.productId.equals(productId)) {
                    targetSku = skuDetail;
                    break;
                }
            }

            if (targetSku == null) {
                if (debugFlag) Log.i(TAG, "SDK中不存在商品" + productId);

                try {
                    JSONObject payResultJson = new JSONObject();
                    payResultJson.put("command", "errorback");
                    payResultJson.put("msg", "noproduct");
                    commplatform2unity(payResultJson);
                } catch (JSONException e) {
                    if (debugFlag) Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
                }
                return;
            }

            //到这时，商品检查已经完成，订单信息创建，准备拉起支付
            Payment payment = new Payment();
            // The trade number comes from Unity, not from this code, and keys the local table row
            // for later deletes and queries.
            payment.setTradeNo(payInfo.getString("tradeno"));
            payment.setProductId(productId);
            payment.setSubject(targetSku.title);
            payment.setAmount(targetSku.price_amount);
            payment.setNote(note);
            payment.setCurrency(targetSku.price_currency_code);
            payment.setDesc(targetSku.description);
            // Stored on the row so that QueryOrderHandle can send it back to the platform in a
            // QueryPayment.
            payment.setThirdAppId(Integer.toString(appInfo.getAppId()));
            final String tradeNo = payment.getTradeNo();

            //创建订单(为了更好地处理漏单，所有订单都要先存入本地数据库)
            PaymentTableAdapter.insert(this, payment);

            // Order info is only logged; the second listener carries the pay result, and the
            // return value says whether the payment could be started.
            int code = Commplatform.getInstance().uniPayExt2(payment, this, new CallbackListener<OrderInfo>() {
                @Override
                public void callback(int resultCode, OrderInfo orderInfo) {
                    if (debugFlag) Log.d(TAG, "OrderInfo code=" + resultCode);
                }
            }, new CallbackListener<PayResult>() {
                @Override
                public void callback(int resultCode, PayResult result) {
                    isPaying = false;

                    // A successful payment keeps its row; it is removed only by Unity's
                    // "deleteorder" or by a later successful query.
                    if (resultCode == 0) {
                        if (debugFlag) Log.i(TAG, "COM_PLATFORM_SUCCESS,先不删除。用于检查漏单");
                    } else if (resultCode == -18003) {
                        if (debugFlag) Log.i(TAG, "COM_PLATFORM_ERROR_PAY_FAILURE");
                        PaymentTableAdapter.deleteByOrderId(mainActivity, tradeNo);
                    } else if (resultCode == -18004) {
                        if (debugFlag) Log.i(TAG, "COM_PLATFORM_ERROR_PAY_CANCEL");
                        PaymentTableAdapter.deleteByOrderId(mainActivity, tradeNo);
                    } else {
                        // Other codes keep the row so that queryorder can settle it later.
                        if (debugFlag) Log.i(TAG, "COM_PLATFORM_ERROR_UNKNOWN");
                    }

                    // Every result code, success or not, is passed to Unity as "payback" with the
                    // raw code.
                    try {
                        JSONObject payResultJson = new JSONObject();
                        payResultJson.put("command", "payback");
                        payResultJson.put("result", resultCode);
                        payResultJson.put("productid", productId);
                        payResultJson.put("tradeno", tradeNo);
                        payResultJson.put("note", note);
                        commplatform2unity(payResultJson);
                    } catch (JSONException e) {
                        if (debugFlag) Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
                    }
                }
            });

            //调用支付失败，删除订单
            if (code != 0) {
                isPaying = false;
                PaymentTableAdapter.deleteByOrderId(mainActivity, tradeNo);

                JSONObject payResultJson = new JSONObject();
                payResultJson.put("command", "payback");
                payResultJson.put("result", 1);
                payResultJson.put("productid", productId);
                payResultJson.put("tradeno", tradeNo);
                payResultJson.put("note", note);
                commplatform2unity(payResultJson);
            }

        } catch (JSONException e) {
            if (debugFlag) Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
        }


    }

    /**
     * 游戏退出
     */
    private void GameExit() {

        //退出前查询漏单数量
        ArrayList<Payment> payInfoList = PaymentTableAdapter.query(mainActivity);

        // The count of stored rows is only logged; exiting does not remove or report them.
        if (debugFlag) Log.e(TAG, "退出前查询漏单情况.数量：" + payInfoList.size());

        // The first listener handles the player staying in the game; the second ends the activity
        // and then kills the process.
        Commplatform.getInstance().gameResumeOrExit(mainActivity, new CallbackListener<Integer>() {
            @Override
            public void callback(int code, Integer id) {
                if (debugFlag) Log.e(TAG, "用户取消退出，继续游戏");
            }
        }, new CallbackListener<Integer>() {
            @Override
            public void callback(int code, Integer id) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }


    /**
     * 接收unity过来的数据
     * 分发处理
     */
    public void unity2commplatform(String msg) {

        if (debugFlag) Log.i(TAG, "unity2commplatform: " + msg);

        try {
            // The message must be a JSON object with a "command" string; unknown commands are
            // ignored.
            JSONObject json = new JSONObject(msg);
            String cmd = json.getString("command");
            if (debugFlag) Log.i(TAG, "unity2commplatform: command = " + cmd);

            switch (cmd) {
                case "init":
                    InitHandle(json);
                    break;
                case "queryorder":
                    QueryOrderHandle();
                    break;
                case "pay":
                    PayHandle(json);
                    break;
                // Unity sends this once it has handled a payback or querypayback, which removes
                // the row that queryorder would otherwise report again.
                case "deleteorder":
                    String tradeno = json.getString("tradeno");
                    if (debugFlag) Log.i(TAG, "漏单检查完成，删除" + tradeno);
                    PaymentTableAdapter.deleteByOrderId(mainActivity, tradeno);
                    break;
                case "exit":
                    GameExit();

                    break;
            }
        } catch (Exception e) {
            // Exceptions thrown by the handlers are caught here as well and are only logged.
            if (debugFlag) Log.e(TAG, "unity2commplatform: " + e);
        }
    }


    /**
     * 传递消息给unity
     */
    private void commplatform2unity(final JSONObject json) throws JSONException {
        commplatform2unity(json.toString());
    }

    private void commplatform2unity(final String msg) throws JSONException {
        if (debugFlag) Log.e(TAG, "commplatform2unity: msg: " + msg);
        // Delivers the string to the method handleCommPlatformMsg on the Unity GameObject named
        // "commplatform".
        UnityPlayer.UnitySendMessage("commplatform", "handleCommPlatformMsg", msg);
    }

    private void commplatform2unity(final String cmd, final JSONObject json) throws JSONException {
        // Sets or overwrites the "command" key before the object is serialized.
        json.put("command", cmd);
        commplatform2unity(json);
    }

}
