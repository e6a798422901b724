/*
 * Helps with a word game across two tabs. The first tab sends rack tiles and board letters to a
 * native library and lists the scored words it returns in a results dialog. The second tab checks
 * one word against two native dictionaries and can fetch its definition from a SQLite database.
 * onCreate hands the APK path to nativeInit, wires input filters and text watchers that gate the
 * Start and Define buttons, and starts two daemon timers that re-arm an ad flag in preferences and
 * refresh the banner. Dialogs are built lazily in onCreateDialog by integer id, and the definition
 * lookup runs in an AsyncTask that stores its HTML in the shared definition field before showing
 * dialog 3.
 */
package com.syberex.descrambler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class descrambler extends TabActivity
{
	/**
	 * Implemented in the descrambler-jni library that the static block loads; calling any of these
	 * before that load succeeds fails with UnsatisfiedLinkError.
	 */
	public native void stringToJNI(String msg);
	public native String stringFromJNI();
	public native int checkString(String myword);
	public native void nativeInit(String apkFilePath);
	public native void fileCopy(String src, String dst);
	public native String descrambleStart(String init, String bdinit, int dict);
	static final String Tag = "descrambler";
    static
    {
    	// Runs once, when the class is first initialised, so the library is present before
    	// onCreate reaches nativeInit; a load failure aborts class initialisation.
    	System.loadLibrary("descrambler-jni");
    }
	private GSSDK sdk;
	private BannerView myBanner;
	private EditText e7edit;
	private EditText bdedit;
	private EditText checkedit;
	private ImageView scrabResultView;
	private ImageView wffResultView;
	private Button dtabStart;
	private Button ctabDefine;
	private TabHost tabHost;
	private DBAdapter dbAdapter;
	private String definition;
	private Timer adtimer;
	private Timer bannertimer;
	
	/**
	 * Reads the installed package's sourceDir from PackageManager. A NameNotFoundException becomes
	 * an unchecked exception, so onCreate stops instead of passing a null path to nativeInit.
	 */
	String getApkFilePath()
    {
		PackageManager pm = getPackageManager();
		ApplicationInfo ai;
		try
		{
			ai = pm.getApplicationInfo( "com.syberex.descrambler", 0);
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		String apkFilePath = ai.sourceDir;
		Log.e(Tag, "apkFilePath: " + apkFilePath);
		return apkFilePath;
    }
	
	// a free build uses the shorter input limits and shows no definitions
	boolean isFreeVersion() {
		return false;
	}
	
	/**
	 * Decodes the flat string from descrambleStart into an ordered word-to-score map. dict is 1 or
	 * 2 and sort is 0 or 1, as chosen in descramble. A null native result gives null, while an
	 * empty string gives an empty map.
	 */
	Map<String, Integer> doDescramble(String init, String bdinit, Integer dict,Integer sort)
	{
		Map<String, Integer> DescrWordMap = new HashMap<String, Integer>();
		
		String arrayword = descrambleStart(init, bdinit, dict);
		// null means no results
		if (arrayword != null)
		{
			boolean done = false;
			int arraypos = 0;
			int wordcnt = 0;
			
			System.out.println("descrambleStart returned " + arrayword);
			
			// each entry: length byte, score byte, then the word text
			while (done == false)
			{
				if(arraypos >= arrayword.length())
				{
					done = true;
					break;
				}
				
				// The byte cast keeps only the low 8 bits, so a header char above 127 reads as a
				// negative number.
				int thislen = (byte)arrayword.charAt(arraypos);
				++arraypos;
				
				int thisscore = (byte)arrayword.charAt(arraypos);
				++arraypos;
				
				String thisword;
				if ((arraypos + thislen + 1) > arrayword.length())
				{
					thisword = arrayword.substring(arraypos);
				}
				else
				{
					thisword = arrayword.substring(arraypos, arraypos + thislen + 1);
				}
				thisword = thisword.trim();
				
				arraypos += thislen;
				
				++wordcnt;
				
				// A repeated word overwrites its earlier entry, so it keeps the last score read
				// for it.
				DescrWordMap.put(thisword, thisscore);
			}
				
			System.out.println("Found " + wordcnt + " words w/ repeats");
			
			// wordmap strips any repeats
			System.out.println("Mapped " + DescrWordMap.size() + " unique words");
			
			// Convert Map to List
	        List<Map.Entry<String, Integer>> list = 
	            new LinkedList<Map.Entry<String, Integer>>(DescrWordMap.entrySet());

	        // Sort list with comparator, to compare the Map values
	        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
	            // Orders entries by descending score.
	            public int compare(Map.Entry<String, Integer> o1,
	                               Map.Entry<String, Integer> o2) {
	                return (o2.getValue()).compareTo( o1.getValue() );
	        }});
	        
	        // Collections.sort is stable, so the length sort keeps score order among words of
	        // equal length. Example: ("TEA",3), ("CAT",5), ("CATS",6) become CATS, CAT, TEA.
	        if (sort == 1)
	        {
		     // Sort by String length - put longest at top
		     Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
		            public int compare(Map.Entry<String, Integer> o1,
		                               Map.Entry<String, Integer> o2) {
		                return ((Integer)o2.getKey().length()).compareTo(o1.getKey().length());
		        }});
	        }
	        
	        // Convert sorted map back to a Map
	        Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
	        // A LinkedHashMap keeps insertion order, so callers iterating keySet see the sorted
	        // order; a HashMap would lose it.
	        for (Iterator<Map.Entry<String, Integer>> it = list.iterator(); it.hasNext();) {
	            Map.Entry<String, Integer> entry = it.next();
	            sortedMap.put(entry.getKey(), entry.getValue());
	        }
	        return sortedMap;
		}
		// onCreateDialog turns this null into the "No results found." message.
		return null;
	}
	
	/**
	 * Reads both edit boxes and spinners on every call. Spinner position 0 maps to dict 1 and
	 * score order, and any other position maps to dict 2 and length order. onCreateDialog(0) calls
	 * it, so the native search runs on the UI thread.
	 */
	protected Map<String, Integer> descramble()
	{
		EditText e7 = (EditText)findViewById(R.id.descr_e7_edit);
		EditText bd = (EditText)findViewById(R.id.descr_eb_edit);
		Spinner gameSpinner = (Spinner)findViewById(R.id.spinner_gamegroup);
		Spinner sortSpinner = (Spinner)findViewById(R.id.spinner_sortgroup);
		
		String game;
		String sort;
		Integer dict;
		Integer sortI;

		if (gameSpinner.getSelectedItemPosition() == 0)
		{
			game = "Scrabble";
			dict = 1;
		}
		else
		{
			game = "Words";
			dict = 2;
		}
		
		if (sortSpinner.getSelectedItemPosition() == 0)
		{
			sort = "Score";
			sortI = 0;
		}
		else
		{
			sort = "Length";
			sortI = 1;
		}
		
		String e7text = e7.getText().toString();
		String bdtext = bd.getText().toString();
		
		Log.e(Tag, "Start Button Hit with tiles " + e7text + " and board tiles " + bdtext);
		Log.e(Tag, "Configured for " + game + " sorting by " + sort);
		
		return doDescramble(e7text, bdtext, dict, sortI);
	}
	
	/**
	 * Runs from GetDefinitionTask.doInBackground, off the UI thread. If the first open throws
	 * SQLException, the database file is copied out of the APK by native fileCopy and opened
	 * again. A second failure propagates to the caller.
	 */
	public void loadDatabase()
	{
		try
		{
			dbAdapter = new DBAdapter(getApplicationContext()).open();
		}
		catch (SQLException e)
		{
			// database not there yet: copy it out of the apk assets and retry
			Log.v(Tag, "SQLException opening database, copying it over\n");
			fileCopy("assets/descrambler.db", "/data/data/com.syberex.descrambler/databases/descrambler");
			dbAdapter = new DBAdapter(getApplicationContext()).open();
		}
	}
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
    	// setContentView must come before every findViewById below, or those lookups return null.
    	super.onCreate(savedInstanceState);
    	this.setContentView(R.layout.main);
    	
    	// lock in portrait mode
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	Log.e(Tag, "onCreate");
    	
    	// Greystripe ads setup
    	sdk = GSSDK.initialize(getApplicationContext(), "YOUR_GREYSTRIPE_APP_ID");
        myBanner = (BannerView)this.findViewById(R.id.gsBanner);
        myBanner.refresh();
        
        // initialize global vars for native methods
        nativeInit(getApkFilePath());
    	
    	// count app runs and allow an ad right away
    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
    	// The pre-increment inside the log message is what raises the count, so the first run
    	// stores 1.
    	int numRuns = settings.getInt("numRuns", 0);
    	Log.e(Tag, "this app has been run " + ++numRuns + "times");
    	
        editor.putInt("numRuns", numRuns);
        // Setting the flag at startup lets the first results dialog try to show an ad without
        // waiting for the timer.
        editor.putInt("adTimer", 1);

        // Commit the edits!
        editor.commit();
    	
    	// every two minutes, set a flag allowing ad display
        TimerTask adTimerTask = new TimerTask() {
    	    @Override
    	    public void run() {
    	        // TimerTask runs on the timer's own thread, so the preference write is posted to
    	        // the UI thread with runOnUiThread.
    	        runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					Log.e(Tag, "Ad Timer tick!");
    			    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
    			        SharedPreferences.Editor editor = settings.edit();
    				        editor.putInt("adTimer", 1);
    				        // Commit the edits!
    				        editor.commit();
    				}
    			});
        	    }
        	};
        	
        // A daemon Timer thread does not keep the process alive by itself; onDestroy still cancels
        // it.
        adtimer = new Timer(true);
        // start timer with a value - (task, firstDelay, interval)
        adtimer.schedule(adTimerTask, 120000, 120000);
        
     // every 25 seconds, update the ad banner
        TimerTask bannerTimerTask = new TimerTask() {
    	    @Override
    	    public void run() {
    	        // The banner is a view, so the refresh is posted to the UI thread rather than run
    	        // on the timer thread.
    	        runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					Log.e(Tag, "Ad Banner reload");
    					BannerView ban = (BannerView)descrambler.this.findViewById(R.id.gsBanner);
    					ban.refresh();
    				}
    			});
        	    }
        	};
        	
        bannertimer = new Timer(true);
        // start timer with a value - (task, firstDelay, interval)
        bannertimer.schedule(bannerTimerTask, 25000, 25000);
    	
        // set up "game" spinner
    	Spinner spinner = (Spinner) findViewById(R.id.spinner_gamegroup);
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    	        this, R.array.games_array, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	
    	// set up "sort" spinner
    	spinner = (Spinner) findViewById(R.id.spinner_sortgroup);
    	adapter = ArrayAdapter.createFromResource(
    	        this, R.array.sort_array, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);

        // tiles editbox; the Start button is enabled once the input looks good
        e7edit = (EditText)findViewById(R.id.descr_e7_edit);
    	// Rack box: at most 7 chars in either build, letters plus '?' as a wildcard.
    	InputFilter e7Filter = new FixedLetterFilter(7, 7, true);

    	e7edit.setFilters (new InputFilter[] {
        		e7Filter, 
               } );
    	// OR-ing the variation keeps the input class and flags already set on the box.
    	e7edit.setInputType(e7edit.getInputType() | InputType.TYPE_TEXT_VARIATION_FILTER);
        
        e7edit.addTextChangedListener( new TextWatcher() 
        {
        	@Override
        	public void afterTextChanged(Editable s) 
        	{
        		descrambleInputChanged();
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start,
        			int count, int after) {
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        	}
        });
        
        // board editbox
        bdedit = (EditText)findViewById(R.id.descr_eb_edit);

        // Board box: letters only, at most 2 in a free build and 8 otherwise.
        InputFilter bdFilter = new FixedLetterFilter(2, 8, false);
        
        bdedit.setFilters (new InputFilter[] {
    	    	bdFilter, 
               } );
    	bdedit.setInputType(bdedit.getInputType() | InputType.TYPE_TEXT_VARIATION_FILTER);
        
        bdedit.addTextChangedListener( new TextWatcher() 
        {
        	@Override
        	public void afterTextChanged(Editable s) 
        	{
        		descrambleInputChanged();
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start,
        			int count, int after) {
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        	}
        });
        
		// nuke result icons
		scrabResultView = (ImageView)findViewById(R.id.check_scrab_result);
		scrabResultView.setVisibility(View.INVISIBLE);
		wffResultView = (ImageView)findViewById(R.id.check_wff_result);
		wffResultView.setVisibility(View.INVISIBLE);

        
        // set up click listener for start button
        dtabStart = (Button) findViewById(R.id.descr_start);
        // Stays disabled until descrambleInputChanged sees at least 2 rack chars.
        dtabStart.setEnabled(false);
        dtabStart.setOnClickListener(new OnClickListener() {
        	// showDialog reuses a cached dialog per id. Each later click therefore removes dialog
        	// 0 first, so onCreateDialog runs descramble again on the current input. The first
        	// click has nothing to remove.
        	boolean first = true;
        	public void onClick(View v) {
        		// force hide the keyboard when the user hits the start button
				InputMethodManager iMm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				iMm.hideSoftInputFromWindow(dtabStart.getWindowToken(), 0);
				
        		if (first)
  				{
  					// nothing to remove
  					first = false;
  				}
  				else
  				{
  					descrambler.this.removeDialog(0);
  				}
        		showDialog(0);
        	}
        });
        
        // Each tab's content is a view id inside the main layout set above, so the tabs reuse
        // those views rather than starting activities.
        tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("descramble").setIndicator("Descramble").setContent(R.id.layout_tab_descramble));
        tabHost.addTab(tabHost.newTabSpec("check").setIndicator("Check").setContent(R.id.layout_tab_check));
        tabHost.setCurrentTab(0);
        
        // set up the check tab
        checkedit = (EditText)findViewById(R.id.check_edittext);

        // Check box: letters only, at most 8 in a free build and 15 otherwise.
        InputFilter checkFilter = new FixedLetterFilter(8, 15, false);

        checkedit.setFilters (new InputFilter[] {
        		checkFilter, 
        } );
        
        checkedit.setInputType(checkedit.getInputType() | InputType.TYPE_TEXT_VARIATION_FILTER);
        
        checkedit.addTextChangedListener( new TextWatcher() 
        {
        	@Override
        	public void afterTextChanged(Editable s) 
        	{
        		checkEditChanged();
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start,
        			int count, int after) {
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        	}
        });
		
		ctabDefine = (Button)findViewById(R.id.check_define);
		// Enabled by checkEditChanged only when the word was found in at least one dictionary.
		ctabDefine.setEnabled(false);
		ctabDefine.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				InputMethodManager iMm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				iMm.hideSoftInputFromWindow(ctabDefine.getWindowToken(), 0);
				
				// An AsyncTask instance can execute only once, so each click creates a new one.
				new GetDefinitionTask().execute(checkedit.getText().toString());
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		// stop both timers so they no longer hold this activity
		adtimer.cancel();
		bannertimer.cancel();
		super.onDestroy();
	}
		
	private class GetDefinitionTask extends AsyncTask<String, Integer, String> 
	{
		/**
		 * Dialog id this task currently shows, 1 for the database wait and 2 for the definition
		 * wait, or 0 when none is up.
		 */
		private int displayedDialog;
                
		// Do the long-running work in here
        @Override
		protected String doInBackground(String... word) 
		{
        	// A free build skips the lookup, and onPostExecute turns the null result into dialog
        	// 4.
        	if(isFreeVersion())
        	{
        		return null;
        	}
        	displayedDialog = 0;
        	
        	// dbAdapter is the activity's field, so only the first lookup in the activity's life
        	// opens or copies the database.
        	if(dbAdapter == null)
        	{
	        	// display a progress dialog for db load
	        	publishProgress(1);
	        	loadDatabase();
	        	try {
					// Keeps the database dialog up for three more seconds before the switch to
					// dialog 2.
					Thread.sleep(3000);
				} catch (InterruptedException ignore) {}
        	}
        	
        	// after loading db, go to DEFN dialog
        	publishProgress(2);
        	
        	// The word becomes an h3 heading ahead of the definition text that dbAdapter returns.
        	String html = "<h3>" + word[0] + "</h3>";
			html += dbAdapter.getDefinition(word[0]);
			
			return html;
		}
		
		// This is called each time you call publishProgress()
        @Override
		protected void onProgressUpdate(Integer... progress) 
		{
        	// Removing rather than dismissing also drops the cached dialog, so at most one wait
        	// dialog is on screen.
        	if(displayedDialog > 0)
        	{
	        	removeDialog(displayedDialog);
        	}
        	displayedDialog = progress[0];
        	showDialog(displayedDialog);
		}
		
		// This is called when doInBackground() is finished
		protected void onPostExecute(String html) 
		{
			if(displayedDialog > 0)
	    	{
	        	removeDialog(displayedDialog);
	    	}
			// Null comes only from the free-build check in doInBackground.
			if(html == null)
			{
				//returning null means it's the free version
				showDialog(4);
				return;
			}
			// definition is null only before the first lookup. After that a cached dialog 3 holds
			// the old page and must be removed, so onCreateDialog(3) loads the new HTML.
			if (definition != null)
			{
				removeDialog(3);
			}
			Log.e(Tag, "got definition " + html);
			// Must be set before showDialog(3), because onCreateDialog reads this field to fill
			// the WebView.
			definition = html;
			showDialog(3);
		}
	}
	
    /**
     * Rejects an edit that would make the text longer than the build's limit or that inserts a
     * non-letter. '?' is allowed only when m_acceptsWild is set.
     */
    class FixedLetterFilter implements InputFilter {
    	
    	int m_maxLengthFree;
    	int m_maxLength;
    	boolean m_acceptsWild;
    	
    	FixedLetterFilter(int maxLengthFree, int maxLength, boolean acceptsWild)
    	{
    		m_maxLengthFree = maxLengthFree;
    		m_maxLength = maxLength;
    		m_acceptsWild = acceptsWild;
    	}
    	
		@Override
		public CharSequence filter(CharSequence source, int sourceStart,
				int sourceEnd, Spanned dest, int destStart, int destEnd) {
			int max;
			if(isFreeVersion())
				max = m_maxLengthFree;
			else
				max = m_maxLength;
			
			Log.e(Tag, "filter " + sourceStart + " " + sourceEnd + " " + destStart + " " + destEnd);
			
			// A null return keeps the edit as given, so deletions always pass.
			if(sourceEnd - sourceStart == 0)
			{
				//String deletion
				return null;
			}

			// The length check looks at the text after the edit. When that would pass max,
			// returning the replaced span unchanged turns the edit into a no-op.
			if(dest.length() - (destEnd - destStart) + (sourceEnd - sourceStart) <= max)
			{
				// One bad char rejects the whole inserted chunk, so pasting "AB1" inserts nothing.
				// Character.isLetter accepts letters of any script. Length example with max 7:
				// dest "ABCDEF" plus one typed char gives 6 - 0 + 1 = 7 and passes, while one more
				// gives 8 and is blocked.
				for(int i= sourceStart; i < sourceEnd; i++)
				{
					char c = source.charAt(i);
					if(!Character.isLetter(c) && !(m_acceptsWild && c== '?'))
					{
						return ""; // don't allow non-letter characters
					}
				}
				return null;
			}
			else
				return dest.subSequence(destStart, destEnd); // don't allow input to extend past length
		}
    	
    }
    
   @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// The activity calls this once per id until removeDialog(id) discards the cached dialog.
    	// Ids 0 and 3 capture the current input or definition at creation, which is why their
    	// callers remove them first. Unknown ids return null.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        TableLayout table;
        TextView keyView;
        TextView countView;
        
    	Dialog dialog = null;
    	
    	switch (id)
    	{
    		case 0: // main descramble results dialog
    			// build the dialog first
    			layout = inflater.inflate(R.layout.results_dialog, (ViewGroup) findViewById(R.id.results_dialog_layout_root));
    			table = (TableLayout) layout.findViewById(R.id.results_table);
    			
    			
    			// The native search runs here, while the dialog is being built on the UI thread.
    			Map<String, Integer> sorted_map = descramble();
    			
    			if (sorted_map == null)
    			{
    				builder.setMessage("No results found.")
    				.setNeutralButton("Continue", null);
    				dialog = builder.create();
    				break;
    			}
    			
    			// then populate it w/ word/score rows
    			
    			System.out.println("sorted results");
    			for (String key : sorted_map.keySet())
    			{  
    				System.out.println("key/value: " + key + "/" + sorted_map.get(key));
    				
    				// The row carries its cleaned word, so the shared click handler can read it
    				// back from the clicked View.
    				class DescrambleRow extends TableRow
    				{
    					String m_word;
    					DescrambleRow(Context context, String word)
    					{
    						super(context);
    						m_word = word;
    					}
    				}
    				
    				String thisword = key.trim();
    				// replaceAll takes a regex, so the parentheses are escaped. They are stripped
    				// only from the lookup word; the displayed key keeps them.
    				thisword = thisword.replaceAll("\\(", "");
    				thisword = thisword.replaceAll("\\)", ""); 

    				DescrambleRow row = new DescrambleRow(this, thisword);
    				row.setOnClickListener(new OnClickListener()
    				{
    					@Override
    					public void onClick(View v) 
    					{
    						new GetDefinitionTask().execute(((DescrambleRow) v).m_word);
    					}
    				});
    				
    				// add cells
    				
    				keyView = new TextView(this);
    				// The trailing space separates the word cell from the score cell.
    				keyView.setText(key+" ");
    				row.addView(keyView);
    				countView = new TextView(this);
    				countView.setText(sorted_map.get(key).toString());
    				row.addView(countView);
    				
    				// add the row to the table
    				TableLayout.LayoutParams p = new TableLayout.LayoutParams();
    				row.setPadding(20, 10, 20, 10);
    				table.addView(row, p);
    				
    			}
   
    			// add the layout to the dialog box
    			builder.setView(layout);
    			dialog = builder.create();
    			
    			// show an ad along with this dialog, but only if our ad flag is set
    			SharedPreferences settings = getPreferences(MODE_PRIVATE);
    			// The flag is cleared only when displayAd returns true, so an ad that was not
    			// ready is tried again with the next results dialog.
    			if (settings.getInt("adTimer", 0) == 1)
    			{
    				if (sdk.displayAd(this))
    				{
    					// clear the ad flag in saved prefs
    			        SharedPreferences.Editor editor = settings.edit();
    				        editor.putInt("adTimer", 0);
    				        // Commit the edits!
    				        editor.commit();
    				    Log.e(Tag, "ad displayed");
    				}
    				else
    				{
    					Log.e(Tag, "ad not ready for display");
    				}
    			}
    			else
    			{
    				Log.e(Tag, "skipping ad display, timer not ready");
    			}
    			break;
    			
    		case 1: // Display for db loading
    			builder.setMessage("Loading database... please wait.")
    			       .setCancelable(false);	
    			dialog = builder.create();
    			break;
    			
    		case 2: // display for loading definition
    			builder.setMessage("Loading definition... please wait.")
		       .setCancelable(false);	
    			dialog = builder.create();
    			break;
    			
    		case 3: // webviewer for definitions
    			layout = inflater.inflate(R.layout.defn_dialog, (ViewGroup) findViewById(R.id.defn_dialog_layout_root));
    			WebView wv = (WebView) layout.findViewById(R.id.defn_dialog_webview);
    			Log.e(Tag, "creating webview with content: " + definition);
    			// definition holds the HTML that GetDefinitionTask built, an h3 heading followed
    			// by the database text.
    			wv.loadData(definition, "text/html", "utf-8");
    			
    			// stretch the dialog to cover most of the screen
    			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    			// Integer arithmetic truncates the size: a 480-pixel width gives 480 * 9 / 10 =
    			// 432.
    			layout.setMinimumWidth(display.getWidth() * 9/10);
    			layout.setMinimumHeight(display.getHeight() * 9/10);
    			builder.setView(layout);
    			dialog = builder.create();
    			break;
    			
    		case 4: // free version alert
    			builder.setMessage("Please upgrade to see definitions.");
    			dialog = builder.create();
    			break;
    			
    		default:
    			break;
    	}
    	
    	return dialog;
    }

     private void descrambleInputChanged()
     {
        int e7len = e7edit.getText().length();
        
        // Only the rack length gates Start; the board box does not affect it.
        dtabStart.setEnabled(e7len >= 2);
     }
     
     private void checkEditChanged()
     {
    	 String checkWord = checkedit.getText().toString();
    	 
    	 // Under two letters, both result icons are hidden and Define is disabled.
    	 if (checkWord.length() < 2)
		 {
			scrabResultView.setVisibility(View.INVISIBLE);
			wffResultView.setVisibility(View.INVISIBLE);
			ctabDefine.setEnabled(false);
		 }
    	 else
    	 {
    		// bit 1: Scrabble dictionary, bit 2: Words With Friends dictionary
    		Log.e(Tag, "passing user input to native: " + checkWord);
    		int result = checkString(checkWord);
    		Log.e(Tag, "found: " + result);
    		
    		// Each dictionary is tested on its own bit. A result of 3 shows two checks; 0 shows
    		// two crosses and leaves Define disabled.
    		if ((result & 1) != 0)
    		{
    			scrabResultView.setImageResource(R.drawable.check);
    		}
    		else
    		{
    			scrabResultView.setImageResource(R.drawable.delgrid);
    		}
    		scrabResultView.setVisibility(View.VISIBLE);
    		
    		if ((result & 2) != 0)
    		{
    			wffResultView.setImageResource(R.drawable.check);
    		}
    		else
    		{
    			wffResultView.setImageResource(R.drawable.delgrid);
    		}
    		wffResultView.setVisibility(View.VISIBLE);
    		
    		ctabDefine.setEnabled(result != 0);
    	 }
     }
}
