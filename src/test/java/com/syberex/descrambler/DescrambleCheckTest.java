/*
 * Exercises the Descramble and Check tabs through the real activity. start fills the inputs and
 * presses Start, rows reads the results dialog back into an ordered map, and doDescramble is also
 * called directly to inspect the engine's raw map. Game index 0 is Scrabble and 1 is Words With
 * Friends; sort 0 is score and 1 is length, matching the spinner order checked in DescramblerTest.
 * The last test counts the Timer threads the activity starts, checks that they end on destroy, and
 * uses the adTimer preference to watch the ad flag being cleared.
 */
package com.syberex.descrambler;

import static com.syberex.descrambler.DescramblerTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Descramble, Check and the ad pacing, through the activity and its native engine. */
@RunWith(RobolectricTestRunner.class)
public class DescrambleCheckTest
{
	/** Fills the Descramble tab, hits Start and returns the results dialog. */
	static AlertDialog start(descrambler app, String tiles, String board, int game, int sort)
	{
		((EditText)app.findViewById(R.id.descr_e7_edit)).setText(tiles);
		((EditText)app.findViewById(R.id.descr_eb_edit)).setText(board);
		((Spinner)app.findViewById(R.id.spinner_gamegroup)).setSelection(game);
		((Spinner)app.findViewById(R.id.spinner_sortgroup)).setSelection(sort);
		// The results dialog is read right after the click, so it must be shown synchronously.
		app.findViewById(R.id.descr_start).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The results table's rows, word to score, in their order. */
	static Map<String, Integer> rows(AlertDialog dialog)
	{
		TableLayout table = shadowOf(dialog).getView().findViewById(R.id.results_table);
		// LinkedHashMap keeps the display order, which the sort checks rely on; a repeated word
		// would keep only its last score.
		Map<String, Integer> rows = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < table.getChildCount(); i++)
		{
			TableRow row = (TableRow)table.getChildAt(i);
			// Column 0 holds the word, trimmed of padding, and column 1 holds its score as digits.
			rows.put(((TextView)row.getChildAt(0)).getText().toString().trim(),
					Integer.valueOf(((TextView)row.getChildAt(1)).getText().toString()));
		}
		return rows;
	}

	@Test
	public void descrambleListsWordsByScoreOrLength()
	{
		descrambler app = launch();
		Map<String, Integer> byScore = rows(start(app, "RETAINS", "", 0, 0));
		// In Scrabble, seven one-point letters give RETAINS 7, and SAT scores 3.
		assertEquals(Integer.valueOf(7), byScore.get("RETAINS"));
		assertEquals(Integer.valueOf(3), byScore.get("SAT"));
		// Starting from the largest int, each score must be no greater than the one before it.
		int last = Integer.MAX_VALUE;
		for (int score : byScore.values())
		{
			assertTrue(score <= last);
			last = score;
		}

		Map<String, Integer> byLength = rows(start(app, "RETAINS", "", 0, 1));
		// Sorting by length changes only the order, not which words are found.
		assertEquals(byScore.keySet(), byLength.keySet());
		last = Integer.MAX_VALUE;
		for (String word : byLength.keySet())
		{
			assertTrue(word.length() <= last);
			last = word.length();
		}

		// Lowercase tiles are accepted, and Words With Friends letter values give RETAINS 8.
		Map<String, Integer> wordsWithFriends = rows(start(app, "retains", "", 1, 0));
		assertEquals(Integer.valueOf(8), wordsWithFriends.get("RETAINS"));

		// When no word is found, the dialog shows only a message instead of the table.
		AlertDialog none = start(app, "QQ", "", 0, 0);
		assertEquals("No results found.", shadowOf(none).getMessage().toString());
	}

	@Test
	public void engineHonoursWildcardsBoardLettersAndLetterCounts()
	{
		descrambler app = launch();
		// Engine map keys mark blank-supplied letters in parentheses. CAT is listed with its real
		// T, so no CA(T) entry appears, and CA(B) scores below CAT.
		Map<String, Integer> wild = app.doDescramble("CAT?", "", 1, 0);
		assertEquals(Integer.valueOf(5), wild.get("CAT"));
		assertFalse(wild.containsKey("CA(T)"));
		assertEquals(Integer.valueOf(4), wild.get("CA(B)"));
		// Two blanks make every letter a zero-scoring blank, so (A)(N) scores 0.
		assertEquals(Integer.valueOf(0), app.doDescramble("??", "", 1, 0).get("(A)(N)"));

		// Each tile is used only once: STRAINED needs a D and TREE a second E, and RETAINS has
		// neither.
		Map<String, Integer> tilesOnly = app.doDescramble("RETAINS", "", 1, 0);
		assertFalse(tilesOnly.containsKey("STRAINED"));
		assertFalse(tilesOnly.containsKey("TREE"));
		// A board letter supplies the missing D, and a blank supplies the second E in TRE(E).
		assertEquals(Integer.valueOf(9), app.doDescramble("RETAINS", "D", 1, 0).get("STRAINED"));
		assertEquals(Integer.valueOf(3), app.doDescramble("RTE?", "", 1, 0).get("TRE(E)"));
		// When no word is found at all, the engine returns null, not an empty map.
		assertNull(app.doDescramble("Q", "Q", 1, 0));
	}

	/**
	 * Returns the drawable id shown next to a dictionary, or 0 when the mark is hidden.
	 */
	static int mark(descrambler app, int id)
	{
		ImageView view = app.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void checkMarksEachDictionary()
	{
		descrambler app = launch();
		EditText word = app.findViewById(R.id.check_edittext);
		View define = app.findViewById(R.id.check_define);

		// Setting the text alone updates the marks; no button is pressed.
		word.setText("retains");
		assertEquals(R.drawable.check, mark(app, R.id.check_scrab_result));
		assertEquals(R.drawable.check, mark(app, R.id.check_wff_result));
		assertTrue(define.isEnabled());

		// QI is accepted for Scrabble but not for Words With Friends.
		word.setText("QI");
		assertEquals(R.drawable.check, mark(app, R.id.check_scrab_result));
		assertEquals(R.drawable.delgrid, mark(app, R.id.check_wff_result));

		word.setText("QX");
		assertEquals(R.drawable.delgrid, mark(app, R.id.check_scrab_result));
		assertEquals(R.drawable.delgrid, mark(app, R.id.check_wff_result));
		// Define is disabled when neither dictionary has the word.
		assertFalse(define.isEnabled());

		// A single letter gets no mark in either dictionary.
		word.setText("Q");
		assertEquals(0, mark(app, R.id.check_scrab_result));
		assertEquals(0, mark(app, R.id.check_wff_result));
	}

	@Test
	public void firstResultsAfterStartShowAnAdAndClearTheFlag() throws InterruptedException
	{
		// Threads are snapshotted first so that only those the activity starts are counted;
		// java.util.Timer names its threads Timer-n.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<descrambler> controller = Robolectric.buildActivity(descrambler.class).setup();
		descrambler app = controller.get();
		List<Thread> timers = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (!before.contains(thread) && thread.getName().startsWith("Timer-"))
			{
				timers.add(thread);
			}
		}
		assertEquals(2, timers.size());
		start(app, "RETAINS", "", 0, 0);
		// After launch adTimer is 1. The first results clear it to 0, and a second search keeps it
		// at 0 while still listing results.
		assertEquals(0, app.getPreferences(Context.MODE_PRIVATE).getInt("adTimer", -1));
		AlertDialog next = start(app, "CAT", "", 0, 0);
		assertTrue(rows(next).containsKey("CAT"));
		assertEquals(0, app.getPreferences(Context.MODE_PRIVATE).getInt("adTimer", -1));

		// Tearing the activity down must end both timer threads, each within five seconds.
		controller.pause().stop().destroy();
		for (Thread timer : timers)
		{
			timer.join(5000);
			assertFalse(timer.isAlive());
		}
	}
}
