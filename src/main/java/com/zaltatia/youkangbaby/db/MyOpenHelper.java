/*
 * Sets up the local SQLite database "contacts.db" at schema version 2. On first creation it builds
 * one table, address_info, inside a transaction. onUpgrade has an empty body, so moving up from an
 * older version leaves the existing schema as it is.
 */
package com.zaltatia.youkangbaby.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltatia.youkangbaby.tools.Out;

public class MyOpenHelper extends SQLiteOpenHelper {
    private static final int VERSION = 2;
    private static final String DB_NAME = "contacts.db";


    public static final String TABLE_NAME_ADDRESS_INFO = "address_info";

    private static final String SQL_CREATE_TABLE_ADDRESS_INFO = "create table " + TABLE_NAME_ADDRESS_INFO +
            " (_id integer primary key autoincrement, Passenger_Type text, Passenger_Type1 text, Name text, Birthday text, Sex text, Document_Type text, Document_Type1 text, Numbers text, Phone text, status int);";

    public MyOpenHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        Out.println("MyOpenHelper...");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Out.println("MyOpenHelper.onCreate...");

        // endTransaction commits only because setTransactionSuccessful ran before it, so the table
        // creation lands as one unit.
        db.beginTransaction();
        db.execSQL(SQL_CREATE_TABLE_ADDRESS_INFO);
        db.setTransactionSuccessful();
        db.endTransaction();

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
