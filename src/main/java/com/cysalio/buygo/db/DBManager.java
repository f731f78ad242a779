/*
 * Opens the region SQLite database in the app's database directory and builds it from a
 * comma-separated asset on first use. openDatabase must run before getDatabase returns a handle.
 * build creates four tables and fills them in one transaction. If the asset cannot be read, the
 * file is deleted so that the next open starts over. closeDatabase releases the handle.
 */
package com.cysalio.buygo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 省市区数据库: 第一次打开时由 assets/regions.txt 建成
 * 表 provinces(provinceid, province), cities(cityid, city, provinceid), areas(areaid, area, cityid),
 * 旧版的 city(uuid, areaname, parentid)
 */
public class DBManager {

    private static final String DB_NAME = "region.db";
    private final Context context;
    private SQLiteDatabase database;

    public DBManager(Context context) {
        this.context = context;
    }

    public void openDatabase() {
        File file = context.getDatabasePath(DB_NAME);
        // Existence is checked before openOrCreateDatabase, because that call creates the file,
        // and a later check would always find it.
        boolean exists = file.exists();
        // Creates the databases directory, which may not exist yet on a fresh install.
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (!exists) {
            try {
                build();
            } catch (IOException e) {
                database.close();
                // Deleting the file makes the next openDatabase rebuild from the asset instead of
                // opening an empty database.
                file.delete();
                throw new IllegalStateException("地区数据读取失败", e);
            }
        }
    }

    private void build() throws IOException {
        database.beginTransaction();
        try {
            database.execSQL("create table provinces(provinceid text, province text)");
            database.execSQL("create table cities(cityid text, city text, provinceid text)");
            database.execSQL("create table areas(areaid text, area text, cityid text)");
            database.execSQL("create table city(uuid text, areaname text, parentid text)");
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("regions.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // Each line is type,code,name with an optional parent code; for example,
                // "C,0101,Name,01" inserts a city whose parent is 01. P marks a province, C a
                // city, and any other type an area. Provinces ignore the parent field.
                String[] f = line.split(",");
                String parent = f.length > 3 ? f[3] : null;
                if ("P".equals(f[0])) {
                    database.execSQL("insert into provinces values(?, ?)", new Object[]{f[1], f[2]});
                } else if ("C".equals(f[0])) {
                    database.execSQL("insert into cities values(?, ?, ?)", new Object[]{f[1], f[2], parent});
                } else {
                    database.execSQL("insert into areas values(?, ?, ?)", new Object[]{f[1], f[2], parent});
                }
                // Every row is also copied into the flat city table, so that table holds all three
                // levels.
                database.execSQL("insert into city values(?, ?, ?)", new Object[]{f[1], f[2], parent});
            }
            reader.close();
            // This is reached only after all lines are read; otherwise endTransaction rolls back
            // every insert and table.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }
}
