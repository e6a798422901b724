/*
 * Checks the activity's startup state, its input filtering and the native string pair. launch is
 * the shared helper the other two test classes use to get a created, started and resumed
 * descrambler. Preferences persist between launches within a test, and the run counter relies on
 * that.
 */
package com.syberex.descrambler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.greystripe.android.sdk.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, input rules and the native string pair. */
@RunWith(RobolectricTestRunner.class)
public class DescramblerTest
{
	static descrambler launch()
	{
		// setup runs the activity through create, start, resume and visible, so the views and tabs
		// exist.
		return Robolectric.buildActivity(descrambler.class).setup().get();
	}

	@Test
	public void startShowsTabsSpinnersBannerAndCountsRuns()
	{
		descrambler app = launch();
		TabHost tabHost = app.getTabHost();
		assertEquals("Descramble", shadowOf(shadowOf(tabHost).getSpecByTag("descramble")).getIndicatorLabel());
		assertEquals("Check", shadowOf(shadowOf(tabHost).getSpecByTag("check")).getIndicatorLabel());

		Spinner games = app.findViewById(R.id.spinner_gamegroup);
		assertEquals(2, games.getCount());
		assertEquals("Scrabble", games.getItemAtPosition(0).toString());
		assertEquals("Words With Friends", games.getItemAtPosition(1).toString());
		Spinner sorts = app.findViewById(R.id.spinner_sortgroup);
		assertEquals("Score", sorts.getItemAtPosition(0).toString());
		assertEquals("Length", sorts.getItemAtPosition(1).toString());
		assertTrue(app.findViewById(R.id.gsBanner) instanceof BannerView);

		SharedPreferences prefs = app.getPreferences(Context.MODE_PRIVATE);
		// The first launch counts one run and sets adTimer to 1; a second launch in the same test
		// raises numRuns to 2.
		assertEquals(1, prefs.getInt("numRuns", 0));
		assertEquals(1, prefs.getInt("adTimer", 0));
		assertEquals(2, launch().getPreferences(Context.MODE_PRIVATE).getInt("numRuns", 0));
	}

	@Test
	public void inputBoxesTakeLettersAndStartNeedsTwoTiles()
	{
		descrambler app = launch();
		EditText tiles = app.findViewById(R.id.descr_e7_edit);
		EditText board = app.findViewById(R.id.descr_eb_edit);
		Button start = app.findViewById(R.id.descr_start);

		tiles.getText().append("R");
		// Digits are dropped, and Start stays disabled until there are two tiles, with a ? blank
		// counting as one.
		tiles.getText().append("1");
		assertEquals("R", tiles.getText().toString());
		assertFalse(start.isEnabled());
		tiles.getText().append("?");
		assertEquals("R?", tiles.getText().toString());
		assertTrue(start.isEnabled());

		// The board takes letters but not a blank.
		board.getText().append("?");
		board.getText().append("D");
		assertEquals("D", board.getText().toString());

		// A six-letter paste would make eight tiles, so it is refused whole. Single letters are
		// taken until there are seven, giving R?ABCDE.
		tiles.getText().append("ABCDEF");
		assertEquals("R?", tiles.getText().toString());
		for (char c : "ABCDEF".toCharArray())
		{
			tiles.getText().append(c);
		}
		assertEquals("R?ABCDE", tiles.getText().toString());
	}

	@Test
	public void nativeStringPairGivesBackWhatItKeeps()
	{
		descrambler app = launch();
		// Only the latest value sent is kept and returned.
		app.stringToJNI("tiles");
		app.stringToJNI("board");
		assertEquals("board", app.stringFromJNI());
	}
}
