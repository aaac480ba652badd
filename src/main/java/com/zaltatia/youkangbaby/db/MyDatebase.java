package com.zaltatia.youkangbaby.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zaltatia.youkangbaby.tools.Out;

public class MyDatebase {
    private MyOpenHelper helper;

    private static MyDatebase db;

    private SQLiteDatabase reader;
    private SQLiteDatabase writer;

    /**
     * Opens both handles eagerly, so the database file is created or upgraded the first time the
     * singleton is built.
     */
    private MyDatebase(Context context) {
        helper = new MyOpenHelper(context);
        reader = helper.getReadableDatabase();
        writer = helper.getWritableDatabase();
    }

    /**
     * Lazy singleton without synchronization; the first caller's context is the one the helper
     * keeps.
     */
    public static MyDatebase instance(Context context) {
        if (db == null) {
            db = new MyDatebase(context);
        }
        return db;
    }

    public void close() {
        Out.println("MyDatebase.close");

        // Checks the static field, so a second close after db is nulled does nothing; the helper
        // closes the database itself when destory has let go of the handles.
        if (db != null) {
            if (reader != null) reader.close();
            if (writer != null) writer.close();
            helper.close();
            db = null;
        }
    }

    /**
     * Lets go of the handles, then closes the singleton through its helper.
     */
    public static void destory() {
        if (db != null) {
            db.writer = null;
            db.reader = null;
            db.close();
        }
    }

}
