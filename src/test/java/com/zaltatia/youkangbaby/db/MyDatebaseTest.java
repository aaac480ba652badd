/*
 * Opens MyDatebase and uses a separate read-only SQLite connection to check that contacts.db
 * exists with an address_info table. It then checks that both close and destory drop the cached
 * instance, so the next instance call returns a new object.
 */
package com.zaltatia.youkangbaby.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

@RunWith(RobolectricTestRunner.class)
public class MyDatebaseTest {

	/** J39: the local database opens contacts.db with its address_info table, and closes. */
	@Test
	public void j39_localDatabase() {
		Context app = RuntimeEnvironment.getApplication();
		MyDatebase db = MyDatebase.instance(app);
		File file = app.getDatabasePath("contacts.db");
		// A second, read-only handle inspects the file directly, independent of the helper's own
		// connection.
		SQLiteDatabase check = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = check.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
				new String[] { "address_info" });
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		check.close();

		db.close();
		MyDatebase again = MyDatebase.instance(app);
		// close has to reset the cached instance as well as close it, otherwise instance would
		// hand back the closed object.
		assertNotSame(db, again);
		again.close();

		// destory lets go of the handles and still closes the singleton
		MyDatebase third = MyDatebase.instance(app);
		MyDatebase.destory();
		assertNotSame(third, MyDatebase.instance(app));
		// Leaves no open instance behind for the next test.
		MyDatebase.destory();
	}
}
