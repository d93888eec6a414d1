/*
 * Wraps one table in an app-private SQLite database. The constructor records the database name,
 * the table name and a map of column names to types, then creates the table if sqlite_master does
 * not list it. Every method opens the database with openOrCreateDatabase, runs its statement and
 * closes it in a finally block, so no connection outlives a call. Read methods return each row as
 * a map from column name to string, with SQL NULL turned into an empty string. Methods taking a
 * bare condition string paste it into the SQL text, while the overloads with argument arrays bind
 * values to ? placeholders.
 */
package com.meltafen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteBase {
        private Context mContext = null;
        private String DATABASE_NAME = "";
        public String DATABASE_TABLE = "";
        /**
         * Maps column names to SQLite type text; CreateTable uses both names and types, and
         * GetFieldsString uses only the names.
         */
        private ContentValues Fields = null;

        public SqliteBase(Context cont, String dbName, String tableName, ContentValues fields) {
                this.mContext = cont;
                this.DATABASE_NAME = dbName;
                this.DATABASE_TABLE = tableName;
                this.Fields = fields;

                // Runs on every construction. An existing table is left as it is, so later changes
                // to Fields do not alter its columns.
                if( !this.isTableExists(this.DATABASE_TABLE) ) this.CreateTable(this.Fields);
        }
        public SQLiteDatabase Open(){
                return this.mContext.openOrCreateDatabase(this.DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        /**
         * Builds a comma list that starts with ID: fields GMKey and GMValue give
         * "ID,GMKey,GMValue", in the key set's order. The trailing comma is cut off, and with no
         * fields the result is just "ID".
         */
        public String GetFieldsString(){
                StringBuilder Fields = new StringBuilder();
                Fields.append("ID,");
                for(String key : this.Fields.keySet()){
                        if( !key.isEmpty() ) Fields.append(String.format("%s,",key));
                }
                String fields_str = Fields.toString();
                return fields_str.substring(0,fields_str.length() - 1);
        }
        //是否存在表
        public boolean isTableExists(String table) {
                SQLiteDatabase db = this.Open();
                boolean result=false;
                try {
                        // The table name is compared as a text literal; one or more matching rows
                        // means the table exists.
                        String sql = String.format("select DISTINCT tbl_name from sqlite_master where tbl_name = '%s'",table);
                        Cursor cursor=db.rawQuery(sql,null);
                        if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                        result=true;
                                }
                                cursor.close();
                        }
                } finally {
                        db.close();
                }
                return result;
        }
        //执行创建表操作
        public void CreateTable(ContentValues Fields){
                SQLiteDatabase db = this.Open();
                try
                {
                        StringBuilder sql = new StringBuilder()
                                .append(String.format("CREATE TABLE %s (ID INTEGER PRIMARY KEY AUTOINCREMENT,",this.DATABASE_TABLE));
                        StringBuilder fields = new StringBuilder();

                        for(String key : Fields.keySet()){
                                String value = Fields.get(key).toString();
                                // An id key in any letter case is skipped so that it does not
                                // repeat the built-in column; empty names or types are skipped
                                // too.
                                if( key.toLowerCase().equals("id") || key.isEmpty() || value.isEmpty() ) continue;

                                fields.append(String.format("%s %s,",key,value));
                        }
                        String field_str = fields.toString();
                        // Cuts the trailing comma. If no field survived the filter, the string is
                        // empty and substring(0, -1) throws StringIndexOutOfBoundsException.
                        field_str = field_str.substring(0,field_str.length() - 1);

                        // For table AppData with GMKey and GMValue of type TEXT, this yields
                        // CREATE TABLE AppData (ID INTEGER PRIMARY KEY AUTOINCREMENT,GMKey
                        // TEXT,GMValue TEXT ), with column order following the key set.
                        sql.append(String.format("%s )", field_str));

                        db.execSQL(sql.toString());
                }
                finally {
                        db.close();
                }
        }
        //插入一行数据
        public long Insert(ContentValues Values) {
                // Empty values return 0 without opening the database. Otherwise the result is the
                // new row ID, or -1 when SQLiteDatabase.insert fails.
                if(Values.size() <= 0){
                        return 0;
                }
                SQLiteDatabase db = this.Open();
                try {
                        return db.insert(this.DATABASE_TABLE, null, Values);
                }finally {
                        db.close();
                }
        }

        //按ID删除表行数据
        public boolean Delete(int id) {

                SQLiteDatabase db = this.Open();
                int result = 0;
                try {
                        // The ID is bound as a parameter; the method reports true only when at
                        // least one row was removed.
                        result = db.delete(this.DATABASE_TABLE, "ID=?", new String[]{String.valueOf(id)});


                }finally {
                        db.close();
                }
                return result > 0;
        }
        /*
         * 删除表行数据
         *
         * */
        public void Delete(String condition) {
                SQLiteDatabase db = this.Open();
                try{
                        // The condition is placed after WHERE exactly as given, and nothing
                        // reports how many rows were deleted.
                        String sql = String.format("Delete from %s where %s", this.DATABASE_TABLE,condition);
                        db.execSQL(sql);
                }finally {
                        db.close();
                }
        }
        /*
         * 删除表行数据
         *
         * */
        public int Delete(String K,String[] V) {
                SQLiteDatabase db = this.Open();
                try
                {
                        // K is a where clause with ? placeholders that V fills in order; the
                        // result is the number of rows deleted.
                        return db.delete(this.DATABASE_TABLE, K, V);

                }finally {
                        db.close();
                }
        }

        /*
         * @ID: 										表格ID
         * @ContentValues: Values 		修改值
         */
        public boolean Update(int id, ContentValues Values) {
                // ID 0 is refused up front, since generated AUTOINCREMENT IDs start at 1.
                if (id == 0) {
                        return false;
                }
                if (Values.size() == 0) {
                        return false;
                }

                SQLiteDatabase db = this.Open();
                int result = 0;
                try {
                        result = db.update(this.DATABASE_TABLE, Values, "ID=?",
                                new String[] { String.valueOf(id) });
                }finally {
                        db.close();
                }
                return result > 0;
        }
        /*
         *  <br/>@Params(String K, String V,Objects Values)
         *  <br/>K: 查询条件(例如: "key = ?")
         *  <br/>V: 条件参数值
         *  <br/>@ContentValues Values 		需要修改的内容
         */
        public int Update(String K, String V, ContentValues Values) {
                // An empty clause or value returns 0 without touching the database, which is the
                // same result as an update that matched no row.
                if (K == null || K.length() == 0 || V == null || V.length() == 0) {
                        return 0;
                }
                if (Values.size() == 0) {
                        return 0;
                }
                SQLiteDatabase db = this.Open();
                try
                {
                        return db.update(this.DATABASE_TABLE, Values, K, new String[] { V });
                } finally {
                        db.close();
                }
        }
        /*
         *  <br/>@Params(String K, String[] V,Objects Values)
         *  <br/>K: 	查询条件(例如: "key = ?" --> key = V[0])
         *  <br/>V: 数组参数(例如："key > ? and key <= ?" --> key > V[0] and key <= V[1])
         *  <br/>@ContentValues Values 		需要修改的内容
         */
        public int Update(String K, String[] V, ContentValues Values) {
                // Uses the same guards as the single-value overload; AppData.set calls this with
                // "GMKey=?" and the key as the only argument.
                if (K == null || K.length() == 0 || V == null || V.length == 0) {
                        return 0;
                }
                if (Values.size() == 0) {
                        return 0;
                }
                SQLiteDatabase db = this.Open();
                try
                {
                        return db.update(this.DATABASE_TABLE, Values, K, V);
                } finally {
                        db.close();
                }
        }
        /*
         *	<br/>@String Fields:查询字段(字符串),字段用逗号连接
         * 	<br/>@String condition:查询条件 ， 不包含where
         * 	<br/>@String Order_by: 排序方式
         */
        public Map<String,String> getOne(String Fields,String condition,String Order_by){
                SQLiteDatabase db = this.Open();
                Map<String,String> Rows = new HashMap<String,String>();
                try
                {
                        // Field names come from splitting the comma list, in the form
                        // GetFieldsString produces.
                        String[] Fields_Array = Fields.split(",");
                        // The limit of "1" returns at most one row, and Order_by decides which
                        // one; for example, "ID Desc" takes the newest.
                        Cursor cursor = db.query(this.DATABASE_TABLE, Fields_Array, condition, null,
                                null, null, Order_by,"1" );

                        if (cursor == null)
                        {
                                return Rows;
                        }
                        // With no matching row the map stays empty, which callers read as absence.
                        if(cursor.moveToFirst()){
                                String[] columnName = cursor.getColumnNames();
                                for(String name : columnName){
                                        String value = cursor.getString(cursor.getColumnIndex(name));
                                        // A NULL column becomes "", so a stored NULL and empty
                                        // text look the same to callers.
                                        value = value != null ? value : "";
                                        Rows.put(name,value);
                                }
                        }
                        cursor.close();
                }catch(Exception err)
                {
                        // Query errors are logged, and whatever was collected so far is returned
                        // instead of an exception.
                        Log.e("Sqlite Error",err.getMessage());
                }
                finally {
                        db.close();
                }
                return Rows;
        }
        /*
	 *	<br/>@String Fields:查询字段(字符串),字段用逗号连接
	 * 	<br/>@String condition:查询条件 ， 不包含where
	 * 	<br/>@String Order_by: 排序方式
	 * 	<br/>@String Limit: 返回行数限制
	 */
        public List<Map<String,String>> getList(String Fields,String condition,String Order_by,String Limit){
                // Passing null for condition, order and limit reads every row with no set order or
                // cap, as getAll does. Unlike getOne, this method does not catch errors.
                SQLiteDatabase db = this.Open();
                List<Map<String,String>> List = new ArrayList<Map<String,String>>();
                try
                {
                        String[] Fields_Array = Fields.split(",");
                        Cursor cursor = db.query(this.DATABASE_TABLE, Fields_Array, condition, null,
                                null, null, Order_by, Limit);


                        if (cursor == null)
                        {
                                return List;
                        }

                        // Column names are read once, before iterating, since every row shares
                        // them.
                        String[] columnName = cursor.getColumnNames();

                        // moveToNext from the starting position visits each row in turn, including
                        // the first.
                        while(cursor.moveToNext()){
                                Map<String,String> Rows = new HashMap<String,String>();
                                for(String name : columnName){
                                        String value = cursor.getString(cursor.getColumnIndex(name));
                                        value = value != null ? value : "";
                                        Rows.put(name,value);
                                }
                                List.add(Rows);
                        }
                        cursor.close();
                }finally {
                        db.close();
                }

                return List;
        }

        //查询是否存在指定的条件的数据
        public boolean Exists(String condition){
                SQLiteDatabase db = this.Open();
                boolean result = false;
                try
                {
                        // The condition follows WHERE verbatim; a count above zero means at least
                        // one row matches.
                        String sql=String.format("Select Count(id) From %s Where %s", this.DATABASE_TABLE,condition);
                        Cursor cursor=db.rawQuery(sql,null);
                        if (cursor != null) {
                                if (cursor.moveToFirst()&&cursor.getInt(0)>0) {
                                        result = true;
                                }
                                cursor.close();
                        }
                }finally {
                        db.close();
                }
                return result;
        }
        public int Count(String condition)
        {
                if (condition == null || condition.length() == 0)
                {
                        // An absent condition falls back to ID>0, which matches every row because
                        // generated IDs are positive; with three rows, Count(null) returns 3.
                        condition = "ID>0";
                }

                SQLiteDatabase db = this.Open();
                try
                {
                        String sql = String.format("Select Count(id) From %s Where %s", this.DATABASE_TABLE,condition);
                        Cursor cursor=db.rawQuery(sql,null);
                        if (cursor != null) {
                                int total=0;
                                if (cursor.moveToFirst()) {
                                        total=cursor.getInt(0);
                                }
                                cursor.close();
                                return total;
                        }
                }finally {
                        db.close();
                }
                // Reached only when rawQuery returned no cursor.
                return 0;
        }
}
