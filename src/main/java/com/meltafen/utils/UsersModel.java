/*
 * Keeps a local SQLite record of accounts that have signed in on the device, one row per UserKey
 * in the Users table, and reads back the most recently logged-in row. Each database method opens a
 * fresh SqliteBase handle through getDB and passes it the column map, which the constructor writes
 * into static state, so a UsersModel must have been constructed, directly or through init, before
 * that map exists. Save is the write path and stamps AddTime and LoginTime. The getLogin* readers
 * all go through getCurrentLogin, which orders rows by LoginTime descending. The remaining methods
 * update, list or delete rows by UserName.
 */
package com.meltafen.utils;

import android.content.ContentValues;
import android.content.Context;

import com.meltafen.SDKApp;
import com.meltafen.SqliteBase;
import com.meltafen.comm;

import java.util.List;
import java.util.Map;

/**
 * 用户信息
 */
public class UsersModel {
    private static UsersModel users;
    /**
     * Maps each column name to its SQLite type name; it is static, so every constructor call
     * rebuilds the one map that all instances share.
     */
    private static ContentValues Fields;
    private Context mContext;
    private static String TableName = "Users";

    public UsersModel(Context context){
        mContext = context;
        // Values here are type names, not data: getDB hands this map to SqliteBase together with
        // TableName.
        Fields = new ContentValues();
        Fields.put("UserId", "INTEGER");
        Fields.put("UserSign", "TEXT");
        Fields.put("UserKey", "TEXT");
        Fields.put("UserName", "TEXT");
        Fields.put("Password", "TEXT");
        Fields.put("RegType", "INTEGER");
        Fields.put("FBId", "TEXT");
        Fields.put("FBEmail", "TEXT");
        Fields.put("FBTokenforbusiness", "TEXT");
        Fields.put("GPId", "TEXT");
        Fields.put("GPEmail", "TEXT");
        Fields.put("GPPlayerId", "TEXT");
        Fields.put("RoleId", "TEXT");
        Fields.put("RoleName", "TEXT");
        Fields.put("RoleLevel", "TEXT");
        Fields.put("ChannelPlatformUId", "TEXT");
        Fields.put("AddTime", "INTEGER");
        Fields.put("LoginTime", "INTEGER");
    }

    /**
     * Builds one shared instance from SDKApp.mContext on the first call and returns that same
     * object afterwards; the constructor stays public, so other code can still create separate
     * instances.
     */
    public static UsersModel init(){
        if(users == null){
            users = new UsersModel(SDKApp.mContext);
        }
        return users;
    }

    /**
     * A new SqliteBase is made on every call rather than cached, combining the context, the
     * database name from comm, the Users table and the column map.
     */
    private SqliteBase getDB(){
        return new SqliteBase(
                mContext,
                comm.getSqliteDBName(mContext),
                TableName,
                Fields
        );
    }

    /**
     * Acts as an upsert keyed on UserKey and writes the timestamps into the caller's dataMap
     * itself; a map without UserKey is ignored and nothing is stored.
     */
    public void Save(ContentValues dataMap){
        if(!dataMap.containsKey("UserKey")){
            return;
        }
        // single quotes are doubled so the value stays inside the SQL literal
        String where = String.format("UserKey = '%s'", String.valueOf(dataMap.get("UserKey")).replace("'", "''"));
        SqliteBase sqLiteBase = getDB();
        // For a key such as ab'c the Exists clause becomes UserKey = 'ab''c', while the Update
        // below binds the raw value through the ? placeholder instead.
        if(sqLiteBase.Exists(where)){
            // An existing row only gets a fresh LoginTime, so its original AddTime is kept.
            dataMap.put("LoginTime", System.currentTimeMillis());
            sqLiteBase.Update("UserKey=?", new String[]{String.valueOf(dataMap.get("UserKey"))}, dataMap);
        }else{
            // A new row gets both AddTime and LoginTime from the clock, in milliseconds since the
            // epoch.
            dataMap.put("AddTime", System.currentTimeMillis());
            dataMap.put("LoginTime", System.currentTimeMillis());
            sqLiteBase.Insert(dataMap);
        }
    }


    /**
     * 保存角色信息
     * @param roleName 角色名字
     * @param RoleLevel 等级
     */
    public void SaveRoleInfo(String roleName, int RoleLevel) {
        // The target user is whichever row getCurrentLogin ranks first; with no such row, nothing
        // is updated.
        Map<String, String> loginData = getCurrentLogin("");
        if(loginData != null){
            if(loginData.size() > 0){
                ContentValues values = new ContentValues();
                values.put("RoleName", roleName);
                values.put("RoleLevel", RoleLevel);
                final SqliteBase sqLiteBase = getDB();
                // Every row with that UserName receives the role fields, not only the latest one.
                sqLiteBase.Update("UserName=?", new String[]{String.valueOf(loginData.get("UserName"))}, values);
            }
        }
    }

    /**
     * Takes the first row ordered by LoginTime descending, that is the latest login, optionally
     * narrowed by where; a null filter becomes an empty one.
     */
    public Map<String, String> getCurrentLogin(String where){
        if(where == null){
            where = "";
        }
        final SqliteBase sqLiteBase = getDB();
        return sqLiteBase.getOne(sqLiteBase.GetFieldsString(), where, "LoginTime Desc");
    }

    /**
     * 获取当前登录的UserId
     */
    public long getLoginUserId() {
        // 0 is returned when there is no row or the UserId value is null or empty; a non-numeric
        // value makes Long.parseLong throw NumberFormatException.
        long userId = 0;
        Map<String, String> loginData = getCurrentLogin("");
        if(loginData != null){
            if (loginData.size() > 0) {
                String userIdStr = loginData.get("UserId");
                if (userIdStr != null && !userIdStr.equals("") && userIdStr.length() != 0) {
                    userId = Long.parseLong(userIdStr);
                }
            }
        }
        return userId;
    }

    /**
     * 获取UserName
     * @return 返回当前UserName
     */
    public String getLoginUserName() {
        // Stays empty when no login row exists or its UserName is null.
        String userName = "";
        Map<String, String> loginData = getCurrentLogin("");
        if(loginData != null){
            if (loginData.size() > 0) {
                String userNameStr = loginData.get("UserName");
                if(userNameStr != null) {
                    userName = userNameStr;
                }
            }
        }
        return userName;
    }

    /**
     * 获取UserKey
     */
    public String getLoginUserKey() {
        String userKey = "";
        // Unlike the other readers this passes 1=1, which matches every row, so the result is
        // still the latest login.
        Map<String, String> loginData = getCurrentLogin("1=1");
        if(loginData != null) {
            if (loginData.size() > 0) {
                String userKeyStr = loginData.get("UserKey");
                if (userKeyStr != null) {
                    userKey = userKeyStr;
                }
            }
        }
        return userKey;
    }

    /**
     * 获取账号列表
     */
    public List<Map<String, String>> getUserList(int RegType, int limit){
        String where = "";
        // A RegType of 0 or less means no filter; RegType 2 with limit 5 gives where " RegType=2 "
        // and limit "5", the five latest logins of that type.
        if(RegType > 0){
            where = " RegType=" + RegType + " ";
        }
        final SqliteBase sqLiteBase = getDB();
        return sqLiteBase.getList(sqLiteBase.GetFieldsString(), where, "LoginTime Desc", Integer.toString(limit));
    }

    /**
     * Package-private lookup of the stored UserKey for a name, taking the row with the highest ID
     * when several rows share the name.
     */
    String GetUserKey(String UserName){
        final SqliteBase sqLiteBase = getDB();
        // single quotes are doubled so the value stays inside the SQL literal
        String where = String.format("UserName='%s'", String.valueOf(UserName).replace("'", "''"));
        Map<String, String> dataMap = sqLiteBase.getOne("UserKey", where, "ID Desc");
        return dataMap.get("UserKey");
    }

    /**
     * 删除历史账号
     * @param UserName 用户名
     * @return 返回删除是否成功
     */
    public boolean deleteUserLogin(String UserName) {
        boolean isRes = false;
        final SqliteBase sqLiteBase = getDB();
        // Null or empty names return false before any delete runs.
        if (UserName == null || UserName == "" || UserName.length() == 0) {
            return false;
        }
        int res = sqLiteBase.Delete("UserName=?", new String[]{UserName});
        // true means at least one row with that UserName was removed.
        if (res != 0) {
            isRes = true;
        }
        return isRes;
    }

    /**
     * Blanks the stored password on every row with that UserName and keeps the rows themselves.
     */
    public void RemovePassword(String UserName) {
        final SqliteBase sqLiteBase = getDB();
        ContentValues values = new ContentValues();
        values.put("Password", "");
        sqLiteBase.Update("UserName=?", new String[]{UserName}, values);
    }
}
