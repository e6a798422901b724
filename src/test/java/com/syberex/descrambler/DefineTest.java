/*
 * Drives the definition feature end to end under Robolectric: typing a word or clicking a results
 * row must show an HTML definition in a WebView dialog, and DBAdapter is checked directly against
 * the SQLite file at DB_FILE. definitionShown is the shared wait loop, because the tests poll for
 * the dialog instead of reading it once. The Descramble helper start comes from
 * DescrambleCheckTest. Tests that delete DB_FILE force the copy path, and the adapter test ends by
 * removing the file so its handmade table is not left behind.
 */
package com.syberex.descrambler;

import static com.syberex.descrambler.DescrambleCheckTest.start;
import static com.syberex.descrambler.DescramblerTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Define, a results row's definition and DBAdapter, on the database copied out of the apk. */
@RunWith(RobolectricTestRunner.class)
public class DefineTest
{
	/**
	 * The tests delete, open and recreate this path directly to inspect the copied database from
	 * outside the app.
	 */
	static final String DB_FILE = "/data/data/com.syberex.descrambler/databases/descrambler";

	/** Runs the main looper until the definition dialog shows; returns its WebView's data. */
	static String definitionShown() throws InterruptedException
	{
		// The loop runs at most 200 rounds of 50 ms, about ten seconds, before the test fails.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Message-only dialogs such as the loading notices have no custom view, so they fall
			// through and the loop keeps waiting.
			View view = dialog == null ? null : shadowOf(dialog).getView();
			if (view != null && view.findViewById(R.id.defn_dialog_webview) != null)
			{
				WebView webView = view.findViewById(R.id.defn_dialog_webview);
				return shadowOf(webView).getLastLoadData().data;
			}
			// The sleep gives work running off the main thread time to post its result before the
			// next idle.
			Thread.sleep(50);
		}
		fail("no definition dialog");
		// This line is never reached because fail throws; it only satisfies the compiler.
		return null;
	}

	@Test
	public void defineCopiesTheDatabaseAndShowsTheDefinition() throws InterruptedException
	{
		// Removing the file first makes Define take the copy path, which is why the
		// database-loading notice is expected below.
		new File(DB_FILE).delete();
		descrambler app = launch();
		((EditText)app.findViewById(R.id.check_edittext)).setText("RETAINS");
		app.findViewById(R.id.check_define).performClick();

		assertEquals("<h3>RETAINS</h3>keeps", definitionShown());
		assertTrue(new File(DB_FILE).exists());
		List<String> messages = new ArrayList<String>();
		// getShownDialogs keeps every dialog shown in the test, including dismissed ones, so both
		// notices can still be found after the definition replaced them. String.valueOf turns a
		// null message into text instead of throwing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			messages.add(String.valueOf(shadowOf((AlertDialog)dialog).getMessage()));
		}
		assertTrue(messages.contains("Loading database... please wait."));
		assertTrue(messages.contains("Loading definition... please wait."));
	}

	@Test
	public void resultsRowShowsItsWordsDefinition() throws InterruptedException
	{
		descrambler app = launch();
		TableLayout table = shadowOf(start(app, "CA?", "", 0, 0)).getView().findViewById(R.id.results_table);
		for (int i = 0; i < table.getChildCount(); i++)
		{
			TableRow row = (TableRow)table.getChildAt(i);
			// Blank-filled letters appear in parentheses and the cell may be padded, hence the
			// trim. The definition below is headed CAT, so the lookup uses the word without the
			// parentheses.
			if (((TextView)row.getChildAt(0)).getText().toString().trim().equals("CA(T)"))
			{
				row.performClick();
				assertEquals("<h3>CAT</h3>a small domesticated feline", definitionShown());
				return;
			}
		}
		fail("no row for CA(T)");
	}

	@Test
	public void adapterFindsWordsInAnyCaseAndLoadsOnlyAnEmptyTable()
	{
		descrambler app = launch();
		app.loadDatabase();
		DBAdapter adapter = new DBAdapter(app).open();
		// Mixed case still finds the word, and an unknown word gives null rather than throwing.
		assertEquals("keeps", adapter.getDefinition("ReTaInS"));
		assertNull(adapter.getDefinition("QX"));

		// A second, read-only handle counts the rows before and after, so the test sees whether
		// loadDefinitions added anything.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.OPEN_READONLY);
		long rows = DatabaseUtils.queryNumEntries(db, "definitions");
		adapter.loadDefinitions(0);
		// A table that already has rows is left alone: the count is unchanged and lookups still
		// work.
		assertEquals(rows, DatabaseUtils.queryNumEntries(db, "definitions"));
		assertEquals("keeps", adapter.getDefinition("retains"));
		db.close();
		adapter.close();

		new File(DB_FILE).delete();
		// The table is recreated empty, so the next loadDefinitions has something to fill.
		db = SQLiteDatabase.openOrCreateDatabase(DB_FILE, null);
		db.execSQL("create table definitions (word text, definition text)");
		db.close();
		// This wrapper's resources hand back the same tiny word list for any raw resource id, so
		// loading runs on two known lines instead of the full list.
		Context words = new ContextWrapper(app)
		{
			@Override
			public Resources getResources()
			{
				return new Resources(getAssets(), null, null)
				{
					@Override
					public InputStream openRawResource(int id)
					{
						// The list is one word line followed by its definition line; the uppercase
						// QAT is then found by the lowercase lookup qat.
						return new ByteArrayInputStream("QAT\na shrub\n".getBytes());
					}
				};
			}
		};
		adapter = new DBAdapter(words).open();
		adapter.loadDefinitions(0);
		assertEquals("a shrub", adapter.getDefinition("qat"));
		adapter.close();
		// The one-row file is removed so later loads don't find it.
		new File(DB_FILE).delete();
	}
}
