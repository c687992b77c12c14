/*
 * Replacement for the billing SDK's local order table, which can't be had here: a small working
 * table on Android's SQLite holding each order that is not yet confirmed, keyed by trade number.
 */
package com.hw.complatform.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sdk.commplatform.entry.Payment;

import java.util.ArrayList;

public class PaymentTableAdapter extends SQLiteOpenHelper {
    private static final String DATABASE = "commplatform_payment.db";
    private static final String TABLE = "payment";

    private PaymentTableAdapter(Context context) {
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (tradeNo TEXT PRIMARY KEY, productId TEXT, subject TEXT,"
                + " amount REAL, note TEXT, currency TEXT, description TEXT, thirdAppId TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void insert(Context context, Payment payment) {
        ContentValues values = new ContentValues();
        values.put("tradeNo", payment.getTradeNo());
        values.put("productId", payment.getProductId());
        values.put("subject", payment.getSubject());
        values.put("amount", payment.getAmount());
        values.put("note", payment.getNote());
        values.put("currency", payment.getCurrency());
        values.put("description", payment.getDesc());
        values.put("thirdAppId", payment.getThirdAppId());
        try (PaymentTableAdapter adapter = new PaymentTableAdapter(context)) {
            adapter.getWritableDatabase().insert(TABLE, null, values);
        }
    }

    /** Every stored order. */
    public static ArrayList<Payment> query(Context context) {
        return select(context, null, null);
    }

    /** The order with this trade number, or null. */
    public static Payment queryByOrderId(Context context, String tradeNo) {
        ArrayList<Payment> payments = select(context, "tradeNo = ?", new String[]{tradeNo});
        return payments.isEmpty() ? null : payments.get(0);
    }

    public static void deleteByOrderId(Context context, String tradeNo) {
        try (PaymentTableAdapter adapter = new PaymentTableAdapter(context)) {
            adapter.getWritableDatabase().delete(TABLE, "tradeNo = ?", new String[]{tradeNo});
        }
    }

    private static ArrayList<Payment> select(Context context, String selection, String[] args) {
        ArrayList<Payment> payments = new ArrayList<Payment>();
        try (PaymentTableAdapter adapter = new PaymentTableAdapter(context);
             Cursor cursor = adapter.getReadableDatabase().query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                Payment payment = new Payment();
                payment.setTradeNo(cursor.getString(cursor.getColumnIndexOrThrow("tradeNo")));
                payment.setProductId(cursor.getString(cursor.getColumnIndexOrThrow("productId")));
                payment.setSubject(cursor.getString(cursor.getColumnIndexOrThrow("subject")));
                payment.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
                payment.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                payment.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("currency")));
                payment.setDesc(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                payment.setThirdAppId(cursor.getString(cursor.getColumnIndexOrThrow("thirdAppId")));
                payments.add(payment);
            }
        }
        return payments;
    }
}
