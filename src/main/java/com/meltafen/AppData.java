/*
 * Keeps string values by key in a SQLite table AppData with text columns GMKey and GMValue,
 * reached through one lazily created instance. Each call builds a new SqliteBase, which creates
 * the table if it is missing, then runs queries that each open and close the database. set updates
 * an existing key's row or inserts one. get reads the newest matching row and falls back to a
 * default, which the typed getters then parse.
 */
package com.meltafen;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppData {
    private static AppData appdata = null;
    private Context mContext = null;

    private static String TableName = "AppData";
    private static ContentValues Fields = null;
    public AppData(Context cont){
        this.mContext = cont;

        AppData.Fields = new ContentValues();
        AppData.Fields.put("GMKey","TEXT");
        AppData.Fields.put("GMValue","TEXT");
    }
    /**
     * The context taken from SDKApp on the first call stays for the life of the instance.
     */
    public static AppData init(){
        if( AppData.appdata == null ){
            AppData.appdata = new AppData(SDKApp.mContext);
        }
        return AppData.appdata;
    }
    public SqliteBase getDB(){
        return new SqliteBase(this.mContext, comm.getSqliteDBName(this.mContext),AppData.TableName,AppData.Fields);
    }
    /**
     * Stores value.toString(), so a null value throws. Returns true when the update changed a row
     * or the insert returned a positive row ID; insert returns -1 on failure, which gives false.
     */
    public boolean set(String key,Object value){
        SqliteBase db = this.getDB();

        long ret = 0;
        if( this.ExistsKey(key) ){
            ContentValues Values = new ContentValues();
            Values.put("GMValue", value.toString());
            ret = db.Update("GMKey=?", new String[]{String.valueOf(key)},Values);
        }else{
            ContentValues Values = new ContentValues();
            Values.put("GMKey", key);
            Values.put("GMValue", value.toString());
            ret = db.Insert(Values);
        }
        return ret <= 0 ? false : true;
    }
    public String get(String key){
        return this.get(key,"");
    }
    public String get(String key,String value){
        // Ordering by ID descending with getOne's one-row limit picks the newest row: rows ID 3 =
        // x and ID 7 = y give y. No match yields an empty map, so the default is returned.
        Map<String,String> row = this.getDB().getOne("GMValue",String.format("GMKey='%s'",escapeQuotes(key)),"ID Desc");
        return row.get("GMValue") != null ? row.get("GMValue") : value;
    }
    public int getInt(String key){
        return getInt(key,0);
    }
    /**
     * A missing key and a stored empty string both give the fallback, because get(key) defaults to
     * an empty string. Otherwise "42" gives 42, and non-numeric text throws NumberFormatException.
     */
    public int getInt(String key,int value){
        String value_str = this.get(key);
        if("".equals(value_str) ){
            return value;
        }else{
            return Integer.valueOf(value_str);
        }
    }
    public long getLong(String key){
        return getLong(key,0);
    }
    public long getLong(String key,int value){
        String value_str = this.get(key);
        if("".equals(value_str) ){
            return value;
        }else{
            return Long.valueOf(value_str);
        }
    }
    public float getFloat(String key){
        return getFloat(key,0);
    }
    public float getFloat(String key,int value){
        String value_str = this.get(key);
        if("".equals(value_str) ){
            return value;
        }else{
            return Float.valueOf(value_str);
        }
    }
    public double getDouble(String key){
        return getDouble(key,0);
    }
    public double getDouble(String key,int value){
        String value_str = this.get(key);
        if("".equals(value_str) ){
            return value;
        }else{
            return Double.valueOf(value_str);
        }
    }
    private boolean ExistsKey(String key){
        SqliteBase db = this.getDB();
        return db.Exists(String.format("GMKey='%s'",escapeQuotes(key)));
    }

    // Doubles single quotes so a key can be placed inside a quoted SQL literal
    private static String escapeQuotes(String key){
        return key == null ? null : key.replace("'", "''");
    }

    /**
     * If a key sits in several rows, the row the cursor returns last wins in the map.
     */
    public Map<String, String> getAll(){
        SqliteBase db = this.getDB();
        Map<String, String> map = new HashMap<String, String>();
        List<Map<String,String>> list = db.getList(db.GetFieldsString(), null, null, null);

        for (int i = 0;i < list.size();i++) {
            map.put( list.get(i).get("GMKey"),list.get(i).get("GMValue") );
        };

        return map;
    }
}
