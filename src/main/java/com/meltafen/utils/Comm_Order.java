/*
 * Keeps one row per order in the SQLite table OrderData and moves it through numeric Status
 * values. startListener inserts a row with Status 0, PurchaseSuccess sets Status 1 and stores the
 * channel data, and GMPaymentSuccess and GMPaymentError set Status 2 and 3. checkAbnormalOrder and
 * AbnormalOrder look only at rows in Status 1 to 3. Every method opens a new SqliteBase built from
 * the shared static Fields map; init returns one lazily created instance bound to SDKApp.mContext.
 */
package com.meltafen.utils;

import android.content.ContentValues;
import android.content.Context;

import com.meltafen.SDKApp;
import com.meltafen.SqliteBase;
import com.meltafen.comm;

import java.util.Map;

public class Comm_Order {
    private static String TableName = "OrderData";
    /**
     * Column name to SQLite type text, passed to every SqliteBase; it is static, so each
     * constructor call rebuilds the same map.
     */
    private static ContentValues Fields;
    private static Comm_Order _this;
    private Context mContext;

    public Comm_Order(Context context) {
        this.mContext = context;
        Fields = new ContentValues();
        Fields.put("UserId", "TEXT");
        Fields.put("Status", "INTEGER");
        Fields.put("USE", "INTEGER");
        Fields.put("ItemCode", "TEXT");
        Fields.put("OrderSN", "TEXT");
        Fields.put("GameOrderSN", "TEXT");
        Fields.put("ChannelOrderSN", "TEXT");
        Fields.put("VerifyJSON", "TEXT");
        Fields.put("PurchaseToken", "TEXT");
        Fields.put("ChannelOrderSN", "TEXT");
        Fields.put("ServerId", "TEXT");
        Fields.put("RoleId", "TEXT");
        Fields.put("RoleName", "TEXT");
        Fields.put("RoleLevel", "TEXT");
        Fields.put("handleCount", "INTEGER");
        Fields.put("AddTime", "INTEGER");
    }

    /**
     * SDKApp.mContext must already be set on the first call, because the instance keeps that
     * context for every later query.
     */
    public static Comm_Order init() {
        if (_this == null) {
            _this = new Comm_Order(SDKApp.mContext);
        }
        return _this;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String quote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public SqliteBase getDB() {
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, this.Fields);
    }

    public int checkAbnormalOrder() {
        return getDB().Count("Status in (1,2,3)");
    }

    /**
     * Returns the first Status 1 to 3 row whose ID is at least the given one, in ID order, so a
     * caller can walk such rows by passing the last seen ID plus one.
     */
    public Map<String, String> AbnormalOrder(int ID) {
        SqliteBase db = getDB();
        return db.getOne(db.GetFieldsString(), "Status in (1,2,3) And ID >= " + ID, "ID");
    }

    /**
     * Picks the newest Status 0 row for the item, since rows are ordered by ID descending.
     */
    public Map<String, String> AbnormalGPOrder(String ItemCode) {
        SqliteBase db = getDB();
        return db.getOne(db.GetFieldsString(), String.format("Status = 0 And ItemCode = '%s'", quote(ItemCode)), "ID DESC");
    }

    /**
     * RoleLevel is an int stored in a TEXT column, and AddTime comes from comm.getUTCTimeStamp;
     * the return value is whatever SqliteBase.Insert returns.
     */
    public long startListener(String UserId, String ItemCode, String OrderSN, String GameOrderSN, String ServerId, String RoleId, String RoleName, int RoleLevel
    ) {
        SqliteBase db = getDB();
        ContentValues data = new ContentValues();
        data.put("UserId", UserId);
        data.put("Status", 0);
        data.put("USE", 0);
        data.put("ItemCode", ItemCode);
        data.put("OrderSN", OrderSN);
        data.put("GameOrderSN", GameOrderSN);
        data.put("ChannelOrderSN", "");
        data.put("VerifyJSON", "");
        data.put("PurchaseToken", "");
        data.put("ServerId", ServerId);
        data.put("RoleId", RoleId);
        data.put("RoleName", RoleName);
        data.put("RoleLevel", RoleLevel);
        data.put("handleCount", 0);
        data.put("AddTime", comm.getUTCTimeStamp());
        return db.Insert(data);
    }

    /**
     * The update methods bind OrderSN as a "?" argument, so they need no quoting, unlike the
     * getOne conditions built as strings.
     */
    public long PurchaseSuccess(String OrderSN, String ChannelOrderSN, String VerifyJSON, String PurchaseToken) {
        SqliteBase db = getDB();
        ContentValues data = new ContentValues();
        data.put("ChannelOrderSN", ChannelOrderSN);
        data.put("VerifyJSON", VerifyJSON);
        data.put("PurchaseToken", PurchaseToken);
        data.put("Status", 1);
        return db.Update("OrderSN=?", new String[]{OrderSN}, data);
    }

    public long GMPaymentSuccess(String OrderSN) {
        SqliteBase db = getDB();
        ContentValues data = new ContentValues();
        data.put("Status", 2);
        return db.Update("OrderSN=?", new String[]{OrderSN}, data);
    }

    public long GMPaymentError(String OrderSN) {
        SqliteBase db = getDB();
        ContentValues data = new ContentValues();
        data.put("Status", 3);
        return db.Update("OrderSN=?", new String[]{OrderSN}, data);
    }

    public int Remove(String OrderSN) {
        SqliteBase db = getDB();
        return db.Delete("OrderSN=?", new String[]{OrderSN});
    }

    public long USE(String OrderSN) {
        SqliteBase db = getDB();
        ContentValues data = new ContentValues();
        data.put("USE", 1);
        return db.Update("OrderSN=?", new String[]{OrderSN}, data);
    }

    /**
     * Reads the current count and writes it back plus one, e.g. a stored 2 becomes 3; a missing
     * row changes nothing.
     */
    public void AddhandleCount(String OrderSN) {
        SqliteBase db = getDB();
        Map<String, String> r = db.getOne("handleCount", "OrderSN='" + quote(OrderSN) + "'", "ID");
        if (r == null) return;
        if (r.size() == 0) return;
        AddhandleCount(OrderSN, Integer.valueOf(r.get("handleCount")) + 1);
    }

    public void AddhandleCount(String OrderSN, int handleCount) {
        SqliteBase db = getDB();
        ContentValues data = new ContentValues();
        data.put("handleCount", handleCount);
        db.Update("OrderSN=?", new String[]{OrderSN}, data);
    }

    /**
     * Returns an empty string when no row matches OrderSN.
     */
    public String getPurchaseToken(String OrderSN) {
        SqliteBase db = getDB();
        Map<String, String> r = db.getOne("PurchaseToken", "OrderSN='" + quote(OrderSN) + "'", "ID");
        if (r == null) return "";
        if (r.size() == 0) return "";
        return r.get("PurchaseToken").toString();
    }


}
