package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.SyncFileTask;
import com.cyrivio.draico.db_v2.mDbxFileSystem;
import com.cyrivio.draico.jlex.jl_dict.JL_Dictionary;
import com.cyrivio.draico.jlex.jl_dict.StrOps;
import com.cyrivio.draico.jlex.jl_reference.DrawingView;
import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;
import com.cyrivio.draico.jlex.jl_reference.KanaReference;
import com.cyrivio.draico.jlex.jl_reference.Reference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose central content is replaced for every exercise; a drawer on the end side holds
 * the sound and kana toggles plus links to the reference, kana reference, dictionary and two
 * settings screens.
 */
public class Exercises extends Activity
{
	private static final String TAG = "Exercises";
	//Mosaic variable
	private LinearLayout[] MosBut;
	//Writing variables
	public EditText kjWrText;
	/**
	 * Second answer field, bound only by the combined writing exercise to kn_edit; in that
	 * exercise it carries the editor-action and key listeners of wtl.
	 */
	public EditText knWrText;
	//Current goal
	public static String curGoal;
	//Drawing view variables
	public DrawingView dv;
	//Listeners
	private KListener kl;
	private ButtonListener bl;
	/**
	 * Per-exercise listener created by the writing launch methods. showReference asks it for
	 * checkAnswer, the enter buttons call its evaluate, and launchExercise sets it to null before
	 * every new exercise.
	 */
	private WrTestListener wtl;
	/**
	 * Left mosaic button that is selected at the moment. MosListener sets it only for an unpressed
	 * left button and clears it after a match or a mismatch. In Mosaic mode, showReference returns
	 * early while it is null.
	 */
	private ContButton curButton;
	/**
	 * Row tag of the selected left mosaic button, or -1 when no left button is selected.
	 * MosListener compares it with mn, so the two empty values have to differ; if they were equal,
	 * an empty selection would count as a match.
	 */
	int kj = -1;
	/**
	 * Row tag of the selected right mosaic button, or -2 when none is selected; it is saved to and
	 * restored from the bundle together with kj.
	 */
	int mn = -2;
	/**
	 * True when the last selection was a right mosaic button; while it is set, selecting a left
	 * TYPE_WORD button does not speak the word.
	 */
	boolean mng;
	
	/**
	 * Words of the running mosaic. launchMosaic builds it from portion and sets it to null when
	 * the mosaic has fewer than two words; a finished mosaic also sets it to null. Its size fixes
	 * the number of rows and where the button numbers switch from the left column to the right
	 * one.
	 */
	private MosaicPortion MPortion;
	
	/**
	 * Current set of words: next advances it, getCurEx names the exercise for the current word,
	 * and addPoints, subtractPoints and checkPoints score words.
	 */
	public Portion portion;
	/**
	 * Name of the exercise on screen, null until the first launch. switchSound, switchKana,
	 * updateExercises, removeLearntWords, showReference, showAnswer and onKeyUp all branch on it,
	 * so a new exercise name needs a case in each of them.
	 */
	public String currentExercise;
	/**
	 * Answer label of the writing layouts that showAnswer fills and makes visible; each writing
	 * launch method binds it again.
	 */
	public TextView answer;
	
	//static booleans indicating activity status
	public static boolean learning = false;
	public static final Integer lock = 0;
	
	/**
	 * Container that every launch method empties and refills. Its click listener is set once in
	 * startExercises and reacts only to the card exercises.
	 */
	public LinearLayout shell;
	/**
	 * Holder for the pronunciation button; every path that adds such a button empties the holder
	 * first, so at most one is shown.
	 */
	public LinearLayout butt;
	/**
	 * Card layout of the timer card exercises. timerCardCancel, switchSound and updateExercises
	 * look up the countdown label and text views inside it.
	 */
	private LinearLayout Card;
	/**
	 * Clickable frame of the current card. Its clickable flag also acts as a guard: a tap or an
	 * Enter press is acted on only while it is set, and the handler clears it at once.
	 */
	public LinearLayout cardFrame;
	/**
	 * Frame of the current writing layout; onDestroy sets it back to null.
	 */
	public LinearLayout writingFrame;
	public SharedPreferences sp;
	private DrawerLayout dl;
	/**
	 * Adapter of the drawer's expandable list; onResume invalidates it, so the list is drawn again
	 * each time the screen returns.
	 */
	private ExerciseMenuListAdapter emla;
	
	/**
	 * This activity, kept for the nested dialog in launchExercise, where this would name the
	 * listener; it is cleared in onDestroy.
	 */
	private Exercises mActivity;
	
	/**
	 * Number of mosaic pairs still unmatched. It starts at the mosaic size, drops by one for each
	 * match and by the number of pairs that removeLearntWords hides, and the mosaic ends when it
	 * reaches zero.
	 */
	static int wleft;
	
	/**
	 * Set in onPause and cleared in onResume; a countdown task that sees it set cancels itself.
	 */
	private boolean paused;
	/**
	 * True when onCreate received saved state. The first startExercises call clears it, and while
	 * it is set the restored word is launched again without advancing.
	 */
	private boolean hasSavedInstanceState;
    private Locale locale;//locale to check if it was changed
	
	/**
	 * Countdown timer of the timer card exercises. It is assigned when a countdown starts and set
	 * to null by timerCardCancel and onPause; several handlers treat a non-null value as a card
	 * that is still counting.
	 */
	private  Timer timerCardTimer;
	
	/**
	 * Input method service. Non-typing exercises use it to hide the soft keyboard, and the typing
	 * exercises use it to ask for the keyboard.
	 */
	InputMethodManager imm;
	
	/**
	 * Receiver registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver broadcast_reciever;
	
	/**
	 * Listens for two broadcasts: finish_exercises closes this activity, and clear_drawing_view
	 * calls dv.clearView, but only while the drawing layout is part of the current view tree.
	 */
	private void registerBroadcastReciever()
	{	
		broadcast_reciever = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
			      String action	= intent.getAction();

			      switch(action)
			      {
			      	case "finish_exercises":
			      		Exercises.this.finish();
			      	break;
			      	case "clear_drawing_view":
			      		// findViewById returns null after another exercise layout has replaced the
			      		// handwriting one, so dv is cleared only while its layout is on screen.
			      		if(dv != null && mActivity.findViewById(R.id.drawing_layout) != null)
			      		{
			      			dv.clearView();
			      		}
			      	break;
			      }
			}
		};
		
		IntentFilter intf = new IntentFilter();
		intf.addAction("finish_exercises");
		intf.addAction("clear_drawing_view");
		
		registerReceiver(broadcast_reciever, intf);
	}
	
	/**
	 * Wraps the base context in the one returned by CommonOps.updateBaseCotextLocale before the
	 * activity uses it, so resources resolve through that context from the start.
	 */
	@Override
    protected void attachBaseContext(Context base) 
	{
        super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
    }
	
    /********************************************************************************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Chooses the recognizer model file, restores saved state, registers the receiver and
		// builds the drawer, menu button and ad banner. No exercise is shown yet; that waits for
		// onResume.
		super.onCreate(savedInstanceState);
		
		// SFiles.context is filled only when no earlier screen has set it.
		if(SFiles.context == null)
		{
			SFiles.context = getApplicationContext();
		}
		
		// The locale read here is compared in onResume, and a difference there recreates the
		// activity.
		locale = CommonOps.curLocale();
		
		// Any recognizer left over from an earlier screen is finished before a new model path is
		// set.
		InputRecognizer.finishRecornizer();
		
		//Get the list of models
		ArrayList<String> models = InputRecognizer.getModelFileList();
		
		try
		{
			if(models != null)
			{
				
				// Each model that does not equal the saved setting sets the path to the first
				// model, and a matching model overwrites the path and stops the loop. With models
				// a and b and the setting b, the path ends at b; with the setting c, it ends at a.
				for(String st : models )
				{
					if(SFiles.getSettings().recognitionModelFile.equals(st))
					{
						//Set path
						InputRecognizer.setPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/RModels/" + st + ".model" );
						
						break;
					}
					else
					{
						InputRecognizer.setPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/RModels/" + models.get(0) + ".model" );
					}
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			// On any exception the path falls back to the first model in the list.
			InputRecognizer.setPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/RModels/" + models.get(0) + ".model" );
		}
		
		// The flag is read before restoreInstanceState runs, and startExercises later uses it to
		// relaunch the restored word.
		hasSavedInstanceState = savedInstanceState != null;
		
		// Does nothing for a fresh start; with saved state it reloads portion, the mosaic and the
		// SFiles lists from the file caches.
		restoreInstanceState(savedInstanceState);
		
		// Volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		registerBroadcastReciever();
		
		mActivity = this;
		
		//set static flag that exercises activity is running
		Exercises.learning = true;
		//Get program-specific settings
		sp = getSharedPreferences(getResources().getString(R.string.JLEX_SETTINGS), 0);
		//Set view layout
		setContentView(R.layout.activity_exercises);
		
		if(getActionBar() != null)
		{
			//Initialize custom action bar
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setBackgroundDrawable(getResources().getDrawable( R.drawable.glass_bar_cropped ));
			getActionBar().setCustomView(R.layout.exercises_actionbar_layout);
		}
		
		dl = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
		final ExpandableListView elv = (ExpandableListView)findViewById(R.id.expandable_list_view);
		emla = new ExerciseMenuListAdapter(getApplicationContext());
		
		nv.bringToFront();
		nv.requestLayout();
		
		elv.setAdapter(emla);
		
		// Keeps one group open at a time: expanding a group collapses every other expanded group
		// that has children.
		elv.setOnGroupExpandListener
		(
			new OnGroupExpandListener() 
			{
				@Override
				public void onGroupExpand(int groupPosition) 
				{
					for(int i = 0; i < emla.getGroupCount(); i++) 
					{
		                if(i != groupPosition) 
		                {
		                	if(emla.getChildrenCount(i) != 0)
		                	{
		                		if (elv.isGroupExpanded(i)) 
		                		{
		                			elv.collapseGroup(i);
		                        }
		                	}
		                }
					}
				}
			}
		);
		
		// Groups 0 and 1 act as toggles instead of expanding. Group 0 flips the sound setting and
		// group 1 the kana display; each then refreshes the current exercise and closes the
		// drawer. Other groups return false before the save, so the list expands them normally.
		elv.setOnGroupClickListener
		(
			new OnGroupClickListener()
			{
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
				{		
				    switch (groupPosition)
				    {
				    	case 0:
				    	{
				    		// Text-to-speech is initialised again after the flip, whichever way
				    		// the setting went.
				    		SFiles.getSettings().soundEnabled = SFiles.getSettings().soundEnabled ? false : true;
				    		
				    		CommonOps.initTTS(Exercises.this);
				    		
				    		// switchSound rebuilds the pronunciation button. For an audio exercise
				    		// with sound now off, it relaunches the exercise in a silent form.
				    		switchSound();
				    		
				    		dl.closeDrawer(Gravity.END);
				    	}
				    	break;
				    	case 1:
				    	{
				    		SFiles.getSettings().showKana = SFiles.getSettings().showKana ? false : true;
				    		
				    		switchKana();
				    		
				    		dl.closeDrawer(Gravity.END);
				    	}
				    	break;
				    	default:
				    	{
				    		return false;
				    	}
				    }
				    
				    // Reached only for groups 0 and 1, because the default case returns first.
				    SFiles.saveSettings();
				    
		            // Returning false leaves the list's own click handling in place.
		            return false;
				}
			}
		);
		
		// Children of group 2 open the reference for the current word, the kana reference or the
		// dictionary; children of group 3 open the two settings screens.
		elv.setOnChildClickListener
		(
			new OnChildClickListener() 
			{
				 public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
				 {
					  switch (groupPosition)
					  {
					  	case 2:
					  		switch (childPosition)
					  		{
					  			case 0:
					  			{
					  				// For a test exercise, showReference may ask for confirmation
					  				// and subtract points before the reference opens.
					  				showReference();
					  			}
					  		   break;
					  		   case 1:
					  		   {
					  			    Intent intent = new Intent(getApplicationContext(), KanaReference.class);
					  			    
			                  		startActivity(intent);
					  		   }
					  		   break;
					  		   case 2:
					  		   {
					  			    Intent intent = new Intent(getApplicationContext(), JL_Dictionary.class);
					  			    
			                  		startActivity(intent);
					  		   }
					  		}
					  	break;
					  	case 3:
					  		switch (childPosition)
					  		{
					  			case 0:
					  			{
					  				Intent intent = new Intent(getApplicationContext(), CommonSettings.class);
						  	        
			                  		startActivity(intent);
					  			}
					  			break;
					  			case 1:
					  			{
					  				Intent intent = new Intent(getApplicationContext(), SystemSettings.class);
						  	        
			                  		startActivity(intent);
					  			}
					  			break;
					  		}
					  	break;
					  }
					  
					  // The drawer closes after any child click, including children that match no
					  // case.
					  dl.closeDrawer(Gravity.END);
						  
					return false;
				 }
			}
		);
		
		// Menu button
        ImageButton menu = (ImageButton)findViewById(R.id.menu_button);		
        
		// The menu button is wired only when it is found in the inflated views.
		if(menu != null)
		{	
		    //Set onClickListener for menu button
	        menu.setOnClickListener
	        (
	        	new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if(!dl.isDrawerOpen(Gravity.END))
						{
			            	dl.openDrawer(Gravity.END);
			            }
			            else
			            {
			            	dl.closeDrawer(Gravity.END);
			            }
					}
				}
	        );
		}
		
		//Get shell
		shell = (LinearLayout) findViewById(R.id.shell);
		
		imm = (InputMethodManager)this.getSystemService(Service.INPUT_METHOD_SERVICE);
		
		//Get reference
		butt = (LinearLayout) findViewById(R.id.ex_buttons);
		
		//Ad module
		final AdView av = (AdView) findViewById(R.id.simple_banner);
		
		// The banner stays hidden until an ad has loaded, and stays hidden for good when ads are
		// off.
		av.setVisibility(View.GONE);
		
		if(CommonValues.adsOn)//Load ads if they are on
		{
			AdRequest ar = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
			
			// onAdLoaded in the listener below makes the banner visible.
			av.loadAd(ar);
			
			av.setAdListener
			(
				new AdListener()
				{
					@Override
			        public void onAdLoaded() 
			        {
			            super.onAdLoaded();
			            
			            av.setVisibility(View.VISIBLE);
			        }
				}
			);
		}
		else
		{
			av.setVisibility(View.GONE);
		}
	}
	@Override
    protected void onResume()
	{
		super.onResume();
		
		// The flag is set on every resume, before the locale check.
		CommonValues.appIsRunning = true;
		
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(4117);
		
		//check if locale has changed
		if(!locale.equals(CommonOps.curLocale()))
		{
			// recreate discards this instance, so the sync and text-to-speech steps of the else
			// branch are skipped here.
			recreate();
		}
		else//Locale unchanged
		{
			//Sync files if the file system isn't initialized yet
	        if(!mDbxFileSystem.isInitialized())
	        {
	        	// Only the context is passed to the task, which syncs files when mDbxFileSystem
	        	// reports that it is not yet initialised.
	        	SyncFileTask sft = new SyncFileTask(getApplicationContext(), null, null, null);
	        	
	        	sft.execute();
	        }
	        
			emla.notifyDataSetInvalidated();
			
			//Init Text-To-Speech properly 
			paused = false;
			
			// paused was cleared just above, so a countdown that updateExercises restarts later is
			// not stopped by the flag.
			CommonOps.initTTS(getApplicationContext());
			
			// Polls the text-to-speech flags every 100 ms off the UI thread. After 31 polls, about
			// 3.1 seconds, it starts text-to-speech once more and stops waiting. In every case
			// startExercises then runs on the UI thread, so the exercises start even when
			// text-to-speech never initialises.
			Thread trd = new Thread
			(
				new Runnable()
				{
					public void run()
					{
						int i = 0;
						
						while((!CommonOps.TTSInitialized) && (!CommonOps.TTSError) )
						{
							try 
							{
								Thread.sleep(100);
							}
							catch (Exception e) 
							{
								Log.e(TAG, Log.getStackTraceString(e));
							}
						    
							i++;
							
							// i passes 30 on the 31st poll, so the retry comes after roughly 3.1
							// seconds.
							if(i > 30)
							{
								CommonOps.initTTS(getApplicationContext());
								
								break;
							}
						}
						
						// startExercises touches views, so it is posted to the UI thread instead
						// of running on this worker thread.
						runOnUiThread
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									startExercises();
								}
							}
						);
					}
				}
			);
			
			trd.start();
		}
	}
	/********************************************************************************************************************************************************/
	private void startExercises()
	{
		// On the first run, or after state was restored, loads the portion if needed, installs the
		// shell click handler and launches an exercise. On every run it then drops learnt words,
		// refreshes sound, kana and countdown state, and updates the header.
		boolean firstPortion = false;
		
		if(portion == null)
		{
			firstPortion = true;
		}
		
		// Clearing the flag here means later resumes only refresh the exercise already on screen.
		if(firstPortion || hasSavedInstanceState)//If portion wasn't loaded, it's the first portion
		{
			hasSavedInstanceState = false;
			
			//Load first portion and show first card
			if(portion == null)
			{
				// A portion restored from the file cache is kept; only a missing one is built
				// anew.
				portion = loadPortion();
			}
			
			//Set OnClickListener
			shell.setOnClickListener
			(
				new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Taps on the shell matter only for card exercises; any other exercise
						// name matches no case and the tap does nothing.
						switch(currentExercise)
						{
							case "Card":
							{
								if(cardFrame.isClickable())//checks if button is enabled, used to disable it when clicked, so you can't click several times
								{
									cardFrame.setBackgroundResource(R.drawable.glass_pressed);
									
									cardFrame.setClickable(false);
									
									// The 100 ms delay leaves the pressed background on screen
									// before the next exercise replaces the card; the scoring then
									// runs on the UI thread.
									Timer t = new Timer();
									t.schedule(
											new TimerTask()
											{
												@Override
												public void run()
												{
													runOnUiThread(
															new Runnable()
															{
																@Override
																public void run()
																{
																	portion.addPoints(getApplicationContext());															
																	launchExercise(false);
																}
															});
													}
											}, 
											100);
								}
							}; break;
							// For the timer cards, a tap while the frame is clickable ends the
							// countdown through timerCardCancel, which also reveals the card if it
							// is already revealed, and speaks the word.
							case "Timer card":
							case "Audio timer card":
							{
								if(cardFrame.isClickable())//checks if button is enabled, used to disable it when clicked, so you can't click several times
								{
									timerCardCancel();
									CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
								}
							}; break;
						}
					}
				}
			);
			// For a first portion, same is false and the portion advances to its first word; after
			// restored state, same is true and the restored current word is shown again.
			launchExercise(firstPortion? false : true);
		}
		
		// Runs after the launch, so currentExercise is set by now; with a null name,
		// removeLearntWords, switchSound and switchKana would do nothing.
		removeLearntWords();
		
		switchSound();
		switchKana();
		
		updateExercises(firstPortion);
		//Update header
		updateCounter();
	}
	/********************************************************************************************************************************************************/
	private void showReference()
	{
		// Picks the word behind the reference, reduces its text to kanji and kana characters and
		// opens Reference with them. In test exercises, opening the reference would reveal the
		// answer. Unless points were already taken or the written answer is correct, the user
		// confirms first; the answer is then shown and points are subtracted.
		Word wrd;
		
		// In the mosaic, the word comes from the selected left button rather than from portion's
		// current word.
		if(currentExercise.equals("Mosaic"))
		{
			if(curButton == null)
			{
				return;
			}
			
			// The button's port-order tag is an index into MPortion.
			wrd = MPortion.get(((Integer)curButton.getTag(R.string.ATTR_PORT_ORDER)).intValue());
		}
		else
		{
			wrd = portion.getCurrentWord();
		}
		
		// A null word skips the reference entirely.
		if(wrd != null)
		{
			String str;
			
			// Hiragana and katakana words use kana. Other types prefer kanji and fall back to kana.
			switch(wrd.getType())
			{
				case Word.TYPE_HIRAGANA:
				case Word.TYPE_KATAKANA:
				{
					str = wrd.getKana();
				}
				break;
				default:
				{
					//If we have kanji, set kanji
					str = wrd.getKanji();
					
					//If not, set to kana
					if(str.length() == 0)
					{
						str = wrd.getKana();
					}
				}
			}
			
			// Reached when the chosen form was empty; for a hiragana or katakana word with no
			// kana, the kanji is tried instead.
			if(str.length() == 0)
			{
				//If we don't have kana, we use kanji
				str = wrd.getKanji();
			}
			
			//Let's clean str
			StringBuilder sb = new StringBuilder();
			
			// After cleanString, only characters that StrOps reports as kanji or kana are kept, in
			// their order; punctuation, spaces and Latin letters are dropped.
			str = CommonOps.cleanString(str, false);
			
			for(int i = 0; i < str.length(); i++)
			{
				char ch = str.charAt(i);
				
				if((StrOps.isKanji(ch) ) || StrOps.isKana(ch))
				{
					sb.append(ch);
				}
			}
			
			str = sb.toString();
			
			boolean correctAnswer = false;
			
			// These exercises already show the word or its meaning, so the reference opens with no
			// prompt and no penalty.
			switch(currentExercise)
			{
				case "Card":
				case "Timer card":
				case "Audio timer card":
				case "Choose translation":
				case "Mosaic":
				{
					Intent intent = new Intent(getApplicationContext(), Reference.class);
		            
					intent.putExtra("chars", str);
					
		            startActivity(intent);
				}
				return;
				//Check if value has been subtracted or if the answer is correct
				case "Writing (kanji)":
				case "Writing (kana)":
				case "Writing (combined)":
				case "Hand writing":
				{
					// The writing cases fall through into the next block with correctAnswer taken
					// from the written answer, so a correct answer opens the reference without the
					// prompt.
					if(wtl != null)
					{
						correctAnswer = wtl.checkAnswer();
					}
				}
				case "Choose word":
				case "Audio test":
				{
					//The amount of points should only be subtracted once per Exercise
					if((portion.isSubtracted()) || correctAnswer)
					{
						//clear drawing view
						if(dv != null)
						{
							// dv is cleared before the reference opens, as in the confirmed branch
							// below.
							dv.clearView();
						}
						
						Intent intent = new Intent(getApplicationContext(), Reference.class);
						
						intent.putExtra("chars", str);
			            
			            startActivity(intent);
					}
					else
					{
						// str is copied to a final local so that the dialog listener can read it.
						final String answerChars = str;
						
						// Yes is put on the negative button and No on the positive one; only Yes
						// shows the answer, subtracts points and opens the reference, while No
						// just closes the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						
						builder.setMessage(R.string.wrong_answer);
						
						builder.setNegativeButton
						(
							R.string.yes, 
							new android.content.DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									//Show the answer
									showAnswer();
									//Subract points
									portion.subtractPoints(getApplicationContext());
									//clear drawing view
									if(dv != null)
									{
										dv.clearView();
									}
									
									Intent intent = new Intent(getApplicationContext(), Reference.class);
									
									intent.putExtra("chars", answerChars);
						            
						            startActivity(intent);
								}
							}
						);
						
						builder.setPositiveButton
						(
							R.string.no, 
							new android.content.DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1) 
								{
								
								}
							}
						);
						
						builder.show();
					}
				}
			}
		}
	}
	/********************************************************************************************************************************************************/
	public void showAnswer()
	{
		// Reveals the expected answer in the views of the current exercise; the writing exercises
		// also show the reference button.
		switch(currentExercise)
		{
			case "Choose translation":
			{
				TextView tv = (TextView) findViewById(R.id.choices_answer);
				
				tv.setVisibility(View.VISIBLE);
				
				tv.setText(portion.getCurrentWord().getMeaning());
			}
			break;
			case "Choose word":
			{
				TextView tv = (TextView) findViewById(R.id.choices_answer);
				
				tv.setVisibility(View.VISIBLE);
				
				// The answer text is the kanji display and the kana joined by " : " when a kanji
				// display exists; for example kanji display K with kana k gives "K : k". Without
				// kanji, the text is the kana alone.
				String str = portion.getCurrentWord().getKanjiDisplay();
				
				if(str.length() != 0)
				{
					str += " : ";
					str += portion.getCurrentWord().getKana();
				}
				else//If no kanji, display kana
				{
					str = portion.getCurrentWord().getKana();
				}
				
				tv.setText(str);
			}
			break;
			case "Audio test":
			{
				// Audio test puts the word itself into the question view, which showed "???", and
				// the meaning into the answer view.
				TextView tv = (TextView) findViewById(R.id.choices_question);
				
				String str = portion.getCurrentWord().getKanjiDisplay();
				
				if(str.length() != 0)
				{
					str += " : ";
					str += portion.getCurrentWord().getKana();
				}
				else//If no kanji, display kana
				{
					str = portion.getCurrentWord().getKana();
				}
				
				tv.setText(str);
				
				TextView tv1 = (TextView) findViewById(R.id.choices_answer);
				
				tv1.setVisibility(View.VISIBLE);
				
				tv1.setText(portion.getCurrentWord().getMeaning());
			}
			break;
			case "Writing (kanji)":
			case "Writing (kana)":
			case "Writing (combined)":
			case "Hand writing":
			{
				// The type decides whether kana words show their meaning; every other type shows
				// the kanji and kana form.
				int type = portion.getCurrentWord().getType();
				
				ImageButton b = (ImageButton) findViewById(R.id.reference_button);
				
				if(b != null)
				{
					b.setVisibility(View.VISIBLE);
				}
				
				switch(type)
				{
					case Word.TYPE_HIRAGANA:
					case Word.TYPE_KATAKANA:
					{
						// Hiragana and katakana words show the meaning. With no reference button on
						// screen, the case falls through and the text is replaced by the kanji and
						// kana form.
						answer.setText(portion.getCurrentWord().getMeaning());
						
						if(b != null)
						{
							break;
						}
					}
					default:
					{
						String opt = portion.getCurrentWord().getKanjiDisplay();
						
						if(opt.length() != 0)
						{
							opt += " : ";
							opt += portion.getCurrentWord().getKana();
						}
						else
						{
							opt = portion.getCurrentWord().getKana();
						}
						
						answer.setText(opt);
					}
				}
				
				answer.setVisibility(View.VISIBLE);
			}
		}
	}
	/********************************************************************************************************************************************************/
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Writes portion, MPortion and the SFiles lists to file caches and puts the scalar mosaic
		// and mode values into the bundle.
		super.onSaveInstanceState(outState);
		
		// portion goes to a file cache rather than into the bundle; restoreInstanceState reads it
		// back under the same key.
		SFiles.cacheFile(getApplicationContext(), portion, "portion");
		
		// A null MPortion deletes its cache, so a mosaic that has ended is not brought back by a
		// later restore.
		if(MPortion != null)
		{
			SFiles.cacheFile(getApplicationContext(), MPortion, "MPortion");
		}
		else
		{
			SFiles.deleteFileCache(getApplicationContext(), "MPortion");
		}
		
		// wleft, kj and mn describe the same mosaic as MPortion, so they are saved alongside it.
		outState.putInt("wleft", wleft);
		outState.putInt("kj", kj);
		outState.putInt("mn", mn);
		
		outState.putBoolean("learning", learning);
		
		// Each SFiles list is cached only when it is loaded; a null list leaves any earlier cache
		// file as it is.
		if(SFiles.originalData != null)
		{
			SFiles.cacheFile(getApplicationContext(), SFiles.originalData, "originalData");
		}
		
		if(SFiles.filteredData != null)
		{
			SFiles.cacheFile(getApplicationContext(), SFiles.filteredData, "filteredData");
		}
		
		if(SFiles.hmRevisionData != null)
		{
			SFiles.cacheFile(getApplicationContext(), SFiles.hmRevisionData, "hmRevisionData");
		}
		
		// CommonValues.mode is a nullable Integer, so this call unboxes it.
		outState.putInt("mode", CommonValues.mode);
	}
	/********************************************************************************************************************************************************/
	private void restoreInstanceState(Bundle savedInstanceState)
	{
		//Restore state if it is saved
		if(savedInstanceState != null)
		{
			//Restore data here
			portion = (Portion)SFiles.getCachedFile(getApplicationContext(), "portion");
			
			// Each restored word's entry is synced with the context again, since the objects came
			// from a file cache; the same is done for the mosaic and for any SFiles list read from
			// cache.
			if(portion != null)
			{
				for(int i = 0; i < portion.size(); i++)
				{
					portion.get(i).getEntry().sync(getApplicationContext());
				}
			}
			
			MPortion = (MosaicPortion)SFiles.getCachedFile(getApplicationContext(), "MPortion");
			
			if(MPortion != null)
			{
				for(int i = 0; i < MPortion.size(); i++)
				{
					MPortion.get(i).getEntry().sync(getApplicationContext());
				}
			}
			
			// The scalar mosaic values and the learning flag come from the bundle, matching the
			// keys written in onSaveInstanceState.
			wleft = savedInstanceState.getInt("wleft");
			kj = savedInstanceState.getInt("kj");
			mn = savedInstanceState.getInt("mn");
			
			learning = savedInstanceState.getBoolean("learning");
			
			//recover data loaded form file, unless already loaded in memory
			if(SFiles.originalData == null)
			{
				// A list already loaded in memory wins over the cached copy; the cache is read
				// only when the static field is null.
				SFiles.originalData = (ArrayList<ListTableRow>)SFiles.getCachedFile(getApplicationContext(), "originalData");
				
				if(SFiles.originalData != null)
				{
					for(ListTableRow ltr : SFiles.originalData)
					{
						ltr.getEntry().sync(getApplicationContext());
					}
				}
			}
			
			if(SFiles.filteredData == null)
			{
				SFiles.filteredData = (ArrayList<ListTableRow>)SFiles.getCachedFile(getApplicationContext(), "filteredData");
				
				if(SFiles.filteredData != null)
				{
					for(ListTableRow ltr : SFiles.filteredData)
					{
						ltr.getEntry().sync(getApplicationContext());
					}
				}
			}
			
			if(SFiles.hmRevisionData == null)
			{
				SFiles.hmRevisionData = (ArrayList<ListTableRow>)SFiles.getCachedFile(getApplicationContext(), "hmRevisionData");
				
				if(SFiles.hmRevisionData != null)
				{
					for(ListTableRow ltr : SFiles.hmRevisionData)
					{
						ltr.getEntry().sync(getApplicationContext());
					}
				}
			}
			//Retrieve non configuration data (drawing view or MosaicBut)
			Object retained = getLastNonConfigurationInstance();
			
			// onRetainNonConfigurationInstance returns MosBut in preference to dv, so only one of
			// them comes back, and the instanceof test tells which one it is.
			if(retained != null)
			{
				if(retained instanceof DrawingView)
				{
					dv = (DrawingView)retained;
				}
				else if(retained instanceof LinearLayout[])
				{
					MosBut = (LinearLayout[])retained;
				}
			}
			
			// The saved mode is used only when the static mode is null.
			if(CommonValues.mode == null)
			{
				CommonValues.mode = savedInstanceState.getInt("mode");
			}
			
			// A file sync starts after every restore, independent of the initialisation check in
			// onResume.
			SyncFileTask sft = new SyncFileTask(getApplicationContext(), null, null, null);
	    	
        	sft.execute();
        }
	}
    /********************************************************************************************************************************************************/
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo info)
	{
    	// Builds the long-press menu for the word behind the view: a ContButton carries its word
    	// in the ATTR_WORD tag, and any other view refers to the current word. A send item is
    	// offered for entries outside the recipient list, and the mode decides which removal items
    	// follow.
    	Word wrd;
    	
    	if(v instanceof ContButton)
    	{
    		wrd = (Word)v.getTag(R.string.ATTR_WORD);
    	}
    	else
    	{
        	wrd = portion.getCurrentWord();
    	}
    	
    	// The menu is emptied first, so only the items added below appear.
    	menu.clear();
    	
    	//Add send option only when the entry isn't from the recipient list and a recipient list is set
    	if((wrd.getEntry().getMetadata() != SFiles.getListsMetaData(getApplicationContext()).getRecepientListMetadata())
    	&& SFiles.getSettings().recipientListFileName.length() != 0)
    	{	
    		menu.add(Menu.NONE, v.getId(), 0, R.string.send_item);
    	}
    	
	    // Mode 0 offers no_learning for entries whose revision is -1 and no_revision otherwise.
	    // Mode 1 offers no_cramming and set_not_learnt, and mode 2 offers no_revision.
	    switch(CommonValues.mode)
	    {
	    	case 0:
	    	{
		    	if(wrd.getEntry().getRevision() == -1)
		    	{
		    		menu.add(Menu.NONE, v.getId(), 1, R.string.no_learning);
		    	}
		    	else
		    	{
		    		menu.add(Menu.NONE, v.getId(), 1, R.string.no_revision);
		    	}
	    	}
	    	break;
	    	case 1:
	    	{
	    		menu.add(Menu.NONE, v.getId(), 1, R.string.no_cramming);
	    		menu.add(Menu.NONE, v.getId(), 1, R.string.set_not_learnt);
	    	}
	    	break;
	    	case 2:
	    	{
	    		menu.add(Menu.NONE, v.getId(), 1, R.string.no_revision);
	    	}
	    	break;
	    }
	}
	/********************************************************************************************************************************************************/
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu info is present only when the source was a ContButton; otherwise the current word
		// is used.
		ContButton.ButtonContextMenuInfo info	= (ContButton.ButtonContextMenuInfo)item.getMenuInfo();

		Word wrd;

		if(info != null)
		{
			wrd = (Word)info.getSource().getTag(R.string.ATTR_WORD);
		}
		else
		{
			wrd = portion.getCurrentWord();
		}

		// Items are told apart by their title text, because every item was added with the same id,
		// the id of the pressed view.
		if(item.getTitle().equals(getResources().getString(R.string.send_item)))
		{
			ListEditorFragment.sendItem(getApplicationContext(), wrd.getEntry());
			
		}
		else if(item.getTitle().equals(getResources().getString(R.string.no_learning))
		|| item.getTitle().equals(getResources().getString(R.string.no_cramming))
		|| item.getTitle().equals(getResources().getString(R.string.no_revision)))
		{				
			// The removal items mark the word's row as checked; removeLearntWords then drops the
			// word according to the mode.
			ListTableRow ltr = portion.getListTableRow(wrd);

			ltr.setChecked(true);

			removeLearntWords();	
		}
		else if(item.getTitle().equals(getResources().getString(R.string.set_not_learnt)))
		{
			// In cramming, an entry that is not learnt is dropped by removeLearntWords, so this
			// removes the word from the drill.
			wrd.getEntry().setLearnt(false);
			
			removeLearntWords();	
		}

		// Every item counts as handled, including titles that match no branch.
		return true;
	}
	/********************************************************************************************************************************************************/
	private void switchSound()
	{
		// Rebuilds the pronunciation button for the current exercise after the sound setting
		// changes or the screen resumes. Timer cards show the button only after the countdown, and
		// the audio exercises switch to a silent form when sound is off.
		if(currentExercise != null)
		{
			//Remove sound button if it's shown
			butt.removeAllViews();
			
			switch(currentExercise)
			{
				case "Card":
				{
					if(SFiles.getSettings().soundEnabled)
					{
						ImageButton pron = PronButton(portion.getCurrentWord()) ;
						
						butt.addView(pron);
					}
				} break;
				case "Timer card":
				{
					// The countdown label is read from the Card field, which holds the layout of
					// the last timer card.
					TextView tm = (TextView) Card.findViewById(R.id.card_timer);
					
					if(SFiles.getSettings().soundEnabled)
					{
						//Only show pronunciation button once the timer is gone
						if(tm.getVisibility() != View.VISIBLE)
						{
							ImageButton pron = PronButton(portion.getCurrentWord()) ;
							
							butt.addView(pron);
						}
					}
				} break;
				case "Audio timer card":
				{
					if(SFiles.getSettings().soundEnabled)
					{
						ImageButton pron = PronButton(portion.getCurrentWord()) ;
						
						butt.addView(pron);
					}
					//If sound was disabled for some reason in the middle of the timer TimerCard
					else
					{
						// With sound off, the audio card is relaunched as a plain timer card; any
						// running countdown is stopped first.
						if(timerCardTimer != null)
						{
							timerCardCancel();							
						}
						
						launchTimerCard();
					}
				} break;
				case "Choose translation":
				{
					// Choose translation shows the button only for TYPE_WORD, while Choose word
					// shows it for every other type.
					if(SFiles.getSettings().soundEnabled)
					{
						//Only show audio button in case of kanji
						if(portion.getCurrentWord().getType() == Word.TYPE_WORD)
						{
							ImageButton pron = PronButton(portion.getCurrentWord()) ;
							
							butt.addView(pron);
						}
					}
				} break;
				case "Choose word":
				{
					if(SFiles.getSettings().soundEnabled)
					{
						if(portion.getCurrentWord().getType() != Word.TYPE_WORD)
						{
							ImageButton pron = PronButton(portion.getCurrentWord()) ;
							
							butt.addView(pron);
						}
					}
				} break;
				case "Audio test":
				{
					if(SFiles.getSettings().soundEnabled)
					{
						ImageButton pron = PronButton(portion.getCurrentWord()) ;
						
						butt.addView(pron);
					}
					else
					{
						// Without sound, an audio test becomes Choose translation for TYPE_WORD and
						// Choose word otherwise.
						if(portion.getCurrentWord().getType() == Word.TYPE_WORD)
						{
							launchCTranslation();
						}
						else
						{
							launchCWord();
						}
					}
				}
			}
		}
	}
	/********************************************************************************************************************************************************/
	private void switchKana()
	{
		// Nothing is shown when there was nothing to learn.
		if(currentExercise == null) return;
		// Each affected view stores both its plain text and its kana-joined text in tags when it
		// is built, so this toggle only swaps the text between ATTR_OPT_SIMPLE and
		// ATTR_OPT_COMBINED without rebuilding the exercise.
		switch(currentExercise)
		{
			case "Mosaic":
			{
				//cycle through mosaic elements
				for(int i = 0; i < MosBut.length; i++)
				{
					Button b = (Button)MosBut[i].findViewById(R.id.mos_left);
					if(SFiles.getSettings().showKana)
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_COMBINED));
					}
					else
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_SIMPLE));
					}
				}
			}
			break;
			case "Choose translation":
			{
				TextView tv = (TextView) findViewById(R.id.choices_question);
				if(tv != null)
				{
					if(SFiles.getSettings().showKana)
					{
						tv.setText((String) tv.getTag(R.string.ATTR_OPT_COMBINED));
					}
					else
					{
						tv.setText((String) tv.getTag(R.string.ATTR_OPT_SIMPLE));
					}
				}
			}
			break;
			case "Choose word":
			{
	            LinearLayout l = (LinearLayout) findViewById(R.id.choices_options);
	            
	            //cycle through displayed options
	            for(int i = 0; i < l.getChildCount(); i++)
	            {
	            	Button b = (Button)l.getChildAt(i);
	            	
	            	if(SFiles.getSettings().showKana)
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_COMBINED));
					}
					else
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_SIMPLE));
					}
	            }
			}
			break;
		}
	}
	/********************************************************************************************************************************************************/
	private void updateExercises(boolean firstPortion)
	{
		// Refreshes what a freshly launched or resumed exercise needs: restarts a timer card
		// countdown that onPause stopped, sets the field labels of the writing exercises and
		// applies the handwriting auto mode.
		if(currentExercise == null) return;
		switch(currentExercise)
		{
			// Audio timer card speaks the word again while the countdown label is still visible,
			// except right after the first portion load, when the launch has just spoken it; it
			// then falls into the Timer card case to restart the countdown.
			case "Audio timer card":
			{
				TextView t = (TextView) Card.findViewById(R.id.card_timer);
				
				if(t.getVisibility() == View.VISIBLE)//Only while the timer is running
				{
					if(!firstPortion)
					{
						CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
					}
				}
			}
			//No break;
			case "Timer card":
				{
				final TextView tm = (TextView) Card.findViewById(R.id.card_timer);
				
				// Only a countdown that is not running already (onPause stops it) is started.
				if(tm.getVisibility() == View.VISIBLE && timerCardTimer == null)
				{
					timerCardTimer = new Timer();
					
					// Fires at once and then every second. With i starting at 10, the label shows
					// 10 down to 1, and the tick after that reveals the card and speaks the word,
					// about ten seconds in all. This countdown starts again at 10 rather than
					// where it was stopped.
					timerCardTimer.schedule
					(
					    new TimerTask()
					    {
					    	int i = 10;
					    	
					    	@Override
					    	public void run()
					    	{
								//Don't do anything if activity is paused or card collapsed
					    		if(!paused && tm.getVisibility() != View.GONE)
					    		{
						        	if(i > 0)
						        	{
						        		runOnUiThread
						        		(
											new Runnable()
											{
												@Override
												public void run()
												{
													// i is shown and then decremented on the UI thread,
													// so the label shows the value before the decrement.
													tm.setText(i + "");
													
													i--;
												}
											}
						        		);
						        	}
						        	else
						        	{
						        		runOnUiThread
						        		(
											new Runnable()
											{
												@Override
												public void run()
												{
													timerCardCancel();
													
													CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
												}
											}
						        		);
						        	}
					    		}
					    		else
					    		{
					    			// A tick that finds the activity paused or the label gone
					    			// cancels only this task; the timerCardTimer field keeps its
					    			// value until timerCardCancel or onPause clears it.
					    			cancel();
					    		}
					    	}
					    }, 
					    0, 
					    1000
					);
				}
			}
			break;
			case "Writing (kanji)":
			{
				TextView tv = (TextView) findViewById(R.id.kwr_fldtype);
				
				// A word with kanji asks for kanji; one without kanji asks for kana, matching the
				// fallback in launchKjWriting.
				if(portion.getCurrentWord().getKanji().length() > 0)
				{
					tv.setText(R.string.kanji_);
				}
				else
				{
					tv.setText(R.string.kana_);
				}
			}
			break;
			case "Writing (kana)":
			{	
				TextView tv = (TextView) findViewById(R.id.kwr_fldtype);
				
				// Types other than the three listed leave the label as the layout set it.
				switch(portion.getCurrentWord().getType())
				{
					case Word.TYPE_WORD:
					{
						tv.setText(R.string.kana_);
					}
					return;
					case Word.TYPE_HIRAGANA:
					case Word.TYPE_KATAKANA:
					{
						tv.setText(getResources().getString(R.string.pronunc));
					}
					return;
					default:
					return;
				}
			}
			case "Writing (combined)":
			{					
				TextView tv = (TextView) findViewById(R.id.kanji_label);
				
				// kanji_label exists only in the combined writing layout; launchCbWriting falls
				// back to kana writing, which uses the basic layout.
				if(tv != null)
				{
					tv.setText(R.string.kanji_);
					
					TextView tv1 = (TextView) findViewById(R.id.kana_label);
					
					tv1.setText(R.string.kana_);
				}
				else//Basic writing exercise
				{
					TextView tv1 = (TextView) findViewById(R.id.kwr_fldtype);
					
					tv1.setText(R.string.kana_);
				}
			}
			break;
			case "Hand writing":
			{
				LinearLayout ll = (LinearLayout) findViewById(R.id.kanjis);
				
				if(ll != null)
				{				
					// In auto mode the candidate row is hidden, as launchHWriting does at launch.
					if(SFiles.getSettings().hwAutoMode)
					{
						ll.setVisibility(View.GONE);
					}
					else
					{
						ll.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		}
	}
	/********************************************************************************************************************************************************/
	private void removeLearntWords()
	{
		// Drops words that should no longer be drilled from the portion and from the screen, then
		// saves the lists metadata. In the mosaic, both buttons of each such word are hidden and
		// counted; in any other exercise, removing the current word moves on to the next exercise.
		if(currentExercise != null)//check if activity is fully loaded
		{
			if(portion.size() != 0)
			{
				// Mode 1 is cramming. There a word leaves when it is not learnt or its row is
				// checked; in the other modes it leaves once it is learnt.
				boolean cramming = (CommonValues.mode == 1);
				
				switch(currentExercise)
				{
					case "Mosaic":
					{
						int count = 0;
						
						for(int i = 0; i < MPortion.size(); i++)
						{
							Button b = (Button)MosBut[i].findViewById(R.id.mos_right);
							Word w = MPortion.get(((Integer)b.getTag(R.string.ATTR_PORT_ORDER)).intValue());
							
							ListTableRow ltr = portion.getListTableRow(w);
							
							// Outside cramming, a learnt word is hidden. In cramming, a word is
							// hidden when it is not learnt or its row is checked, as in
							// Portion.removeLearntItems.
							if((!cramming && w.getEntry().getLearnt()) || (cramming && (!w.getEntry().getLearnt() || ltr.isChecked()))) 
							{
								// Only visible buttons are counted, so words matched or removed
								// earlier are not counted twice.
								if(b.getVisibility() == View.VISIBLE)
								{
									b.setVisibility(View.INVISIBLE);
							
									count++;
								}
							}
							
							b = (Button)MosBut[i].findViewById(R.id.mos_left);
							w = MPortion.get(((Integer)b.getTag(R.string.ATTR_PORT_ORDER)).intValue());
							
							ltr = portion.getListTableRow(w);

							if((!cramming && w.getEntry().getLearnt()) || (cramming && (!w.getEntry().getLearnt() || ltr.isChecked()))) 
							{
								if(b.getVisibility() == View.VISIBLE)
								{	
									b.setVisibility(View.INVISIBLE);
									
									count++;
								}
							}
						}
						
						//number of remaining words
						if(count != 0)
						{
							// Each word sits once in each column, so hidden buttons come in pairs;
							// an odd count throws.
							if(count % 2 > 0)
							{
								throw new IllegalStateException("Exception deleting learnt entries...");
							}
							
							// Two removed words hide four buttons and lower wleft by 2.
							wleft -= count / 2;
							
							// The portion is updated only when something was hidden; with a count
							// of zero the method returns before saving metadata.
							portion.removeLearntItems(this);
							
							if(wleft == 0)
							{
								// The finished mosaic is dropped, as MosListener does.
								MPortion = null;
								MosBut = null;
								SFiles.deleteFileCache(getApplicationContext(), "MPortion");
								
								portion.checkPoints(this.getApplicationContext());
								
								launchExercise(false);
							}
							else
							{
								updateCounter();
							}
						}
						else
						{
							return;
						}
					}
					break;
					default:
					{
						// Outside the mosaic, only the current word is checked here, while
						// removeLearntItems handles the rest of the portion.
						Word w = portion.getCurrentWord();
						
						ListTableRow ltr = portion.getListTableRow(w);
						
						if((!cramming && w.getEntry().getLearnt()) || (cramming && (!w.getEntry().getLearnt() || ltr.isChecked()))) 
						{

							//Let's remove button when this is displayed
							if(timerCardTimer != null)
							{
								// A running countdown is stopped before the card it belongs to is
								// replaced.
								timerCardCancel();
							}
							
							//Let's modify current portion list so the learnt elements are removed from the mixedDataIndexes
							portion.removeLearntItems(this);
							
							launchExercise(false);
						}
						//Let's modify current portion list so the learnt elements are removed from the mixedDataIndexes
						else
						{
							portion.removeLearntItems(this);
						}
					}
				}
				
				// Reached for every non-mosaic exercise and for a mosaic that hid at least one
				// button.
				SFiles.saveListsMetadata(this, SFiles.getListsMetaData( getApplicationContext() ));
			}
		}
	}
	/********************************************************************************************************************************************************/
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Keeps the mosaic rows in preference to dv across a configuration change;
		// restoreInstanceState takes back whichever one it gets.
		if(MosBut != null)
		{
			return MosBut;
		}
		else if(dv != null)
		{
			return dv;
		}
		
		return null;
	}
	/********************************************************************************************************************************************************/
	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		// The app locale is applied again to the application context after any configuration
		// change.
		super.onConfigurationChanged(conf);
		
		CommonOps.updateBaseCotextLocale(getApplicationContext());
	}
	/********************************************************************************************************************************************************/
	public void onDestroy()
	{
		//Stop and shut-down text-to-spech
		CommonOps.TTSShutDown(false);
		
		//Set falg that activity is not active
		learning = false;
		
		// Text-to-speech is shut down and the static learning flag reset before the view
		// references are cleared; dv's receiver is unregistered before dv is dropped.
		mActivity = null;
		
		//Unregister writing pad
		if(dv != null)
		{
			dv.unregisterReciever();
		}
		
		dv = null;
		writingFrame = null;
		cardFrame = null;
		
		// Pairs with the registration in registerBroadcastReciever, which runs once per onCreate.
		unregisterReceiver(broadcast_reciever);
		
		// The recognizer is finished here as well as at the start of onCreate.
		InputRecognizer.finishRecornizer();
		
		super.onDestroy();	
	}
	/********************************************************************************************************************************************************/
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent e)
	{
		// The menu key toggles the drawer. For card exercises, Enter acts like the card's tap or
		// correct action; all other keys get the default handling.
		boolean result = false;
		
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			if(!dl.isDrawerOpen(Gravity.END))
			{
            	dl.openDrawer(Gravity.END);
            }
            else
            {
            	dl.closeDrawer(Gravity.END);
            }
			
			result = true;			
		}
		else if(currentExercise == null)
		{
			result = super.onKeyUp(keyCode, e);
		}
		else
		{
			switch (currentExercise)
			{
				//Pressing enter moves on to the next exercise
				case "Card":
				{
		    		// Enter on a plain card scores it as correct after the same 100 ms delay as a
		    		// tap, and only while the frame is clickable.
		    		if(keyCode == KeyEvent.KEYCODE_ENTER && cardFrame.isClickable())
		    		{
		    			cardFrame.setBackgroundResource(R.drawable.glass_pressed);
		    			
		    			cardFrame.setClickable(false);
		    			
		    			Timer t = new Timer();
						t.schedule
						(
							new TimerTask()
							{
								@Override
								public void run()
								{
									runOnUiThread
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												portion.addPoints(getApplicationContext());
												
												launchExercise(false);
											}
										}
									);
								}
							}, 
							100
						);
		    		}
				}
				break;
				case "Timer card":
				{
		    		if(keyCode == KeyEvent.KEYCODE_ENTER && cardFrame.isClickable())
		    		{
		    			// Enter during the countdown reveals the card and speaks the word; once
		    			// the card is revealed, Enter scores the word as correct and moves on.
		    			if(timerCardTimer != null)//card is playing
		    			{
		    				timerCardCancel();
		    				
		    				CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
		    			}
		    			else
		    			{
			    			cardFrame.setBackgroundResource(R.drawable.glass_pressed);
			    			
			    			cardFrame.setClickable(false);
			    			
			    			Timer t = new Timer();
							t.schedule
							(
								new TimerTask()
								{
									@Override
									public void run()
									{
										runOnUiThread
										(
											new Runnable()
											{
												@Override
												public void run()
												{
													portion.addPoints(getApplicationContext());
													
													launchExercise(false);
												}
											}
										);
									}
								}, 
								100
							);
		    			}
		    		}
				}
				break;
			}
			
	    	// The default handling runs for every key while an exercise is set, including after
	    	// Enter was handled above.
	    	result = super.onKeyUp(keyCode, e);
		}
		
		return result;
	}
	
	/********************************************************************************************************************************************************/
	//Alert user when exit key pressed
	@Override
	public void onBackPressed() 
	{
		// Back first closes an open drawer; otherwise a dialog asks before leaving.
		if(dl != null && dl.isDrawerOpen(Gravity.END))
	    {
			dl.closeDrawer(Gravity.END);
	    }
		else
		{
			// Yes is on the negative button here as well; choosing it broadcasts
			// removeRevisionItems before finish.
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.are_you_sure);
			
			ab.setNegativeButton
			(
				R.string.yes, 
				new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1) 
					{
						//Send broadcast to remove revision items list object
						Intent intent = new Intent("removeRevisionItems");
						
						sendBroadcast(intent);
						
						Exercises.this.finish();
					}
				}
			);
			
			ab.setPositiveButton
			(
				R.string.no, 
				new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1) 
					{
					
					}
				}
			);
			
			ab.show();
		}
	}
	/********************************************************************************************************************************************************/
	@Override
    protected void onPause()
	{
		super.onPause();

		// The flag stops countdown tasks still queued, and cancelling the timer stops new ticks.
		paused = true;
		
		//Stop timer card timer if it exists
		if(timerCardTimer != null)
		{
			// The field is set to null afterwards, so updateExercises starts a new countdown when
			// the screen resumes.
			timerCardTimer.cancel();
			timerCardTimer.purge();
			
			timerCardTimer = null;
		}
	}
	/********************************************************************************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item opens the drawer; every other item goes to the default handling.
        boolean result = false;
    	
    	switch (item.getItemId())
    	{
    	    // Click on the home button in the action bar  
    		case android.R.id.home:
	    	{	// Open the drawer
	    		dl.openDrawer(Gravity.END);
	    		
    	    	result = true;
	    	}
    		break;
    		
    		default:
    		{
    			result = super.onOptionsItemSelected(item);
    		}
    	}

        return result;
    }
 	/********************************************************************************************************************************************************/
	//The current word's row in SFiles.originalData, which the wrong options are drawn from (-1 for a hybrid revision word)
	private int originalRow()
	{
		// The index is looked up again on every call, so it follows portion's current word.
		return SFiles.originalData.indexOf(portion.getListTableRow(portion.getCurrentWord()));
	}
	/********************************************************************************************************************************************************/
	//Loads a new first portion
	private Portion loadPortion()
	{
		// The new portion is stored in the field before updateCounter reads it, and the same
		// object is returned.
		portion = new Portion(getApplicationContext());
		
		// The header shows the new portion's counts at once.
		updateCounter();
		
		return portion;
	}
	/********************************************************************************************************************************************************/
	//Loads a random exercise for the choosen portion
	public void launchExercise(boolean same)
	{
		// With same true, the current word is relaunched; with false, the portion advances first,
		// and when next reports that the portion is finished, a dialog handles the end of the
		// round instead of a launch.
		updateCounter();
		
		//Cleanup per exercise objects
		kl = null;
		// Listeners of the previous exercise are dropped, so setActiveTextField reaches only those
		// the next launch creates.
		bl = null;
		wtl = null;
		
		// With same true, the short-circuit skips portion.next, so the portion does not advance.
		if((!same) && (portion.next(getApplicationContext()) == false))//If the user has finished current portion, prompt him before shuffling
		{	
			// OK and cancel run the same steps. Mode 0 sends a saveData broadcast and loads a new
			// portion, mode 1 finishes the activity, and mode 2 loads a new portion.
			final AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(R.string.portion_learnt);
			ad.setPositiveButton
			(
				R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{	
						//Save and sent revision data
						switch(CommonValues.mode)
						{	
							// loadPortion replaces the portion field, which the size check below
							// then reads.
							case 0:
							{
							    Intent intent = new Intent("saveData");
							    
							    sendBroadcast(intent);
								
								loadPortion();
							}
								break;
							// Cramming ends the activity after one portion, and the return skips
							// the size check.
							case 1:
							{		
								Exercises.this.finish();
								
								return;
							}
							case 2:
							{								
								loadPortion();
							}
							break;
						}
						
						// A non-empty new portion continues the drill; an empty one shows a final
						// dialog whose OK or cancel broadcasts removeRevisionItems and finishes.
						if(portion.size() > 0)
						{
							launchExercise(false);
						}
						else
						{
							// mActivity serves as the dialog context, because inside the listener
							// this refers to the listener.
							AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
							ab.setMessage(R.string.you_have_learnt_all_the_elements);
							
							ab.setPositiveButton
							(
								R.string.ok, 
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1) 
									{
										//Send broadcast to remove revision items list object
										Intent intent = new Intent("removeRevisionItems");
										
										sendBroadcast(intent);
										
										Exercises.this.finish();
									}
								}
							);
							
							ab.setOnCancelListener
				    		(
				    			new DialogInterface.OnCancelListener() 
				    			{
				    				@Override
				    				public void onCancel(DialogInterface arg0) 
				    				{
				    					//Send broadcast to remove revision items list object
				    					Intent intent = new Intent("removeRevisionItems");
				    					
				    					sendBroadcast(intent);
				    					
				    					Exercises.this.finish();
				    				}
				    			}
							);
							
							ab.show();
						}
					}
				}
			);
			
			// Cancelling the dialog, for example with back, runs the same steps as OK.
			ad.setOnCancelListener
    		(
    			new DialogInterface.OnCancelListener() 
    			{	
    				@Override
    				public void onCancel(DialogInterface arg0) 
    				{							
						//Save and sent revision data
						switch(CommonValues.mode)
						{	
							case 0:
							{
							    Intent intent = new Intent("saveData");
							    
							    sendBroadcast(intent);
								
								loadPortion();
							}
								break;
							case 1:
							{		
								Exercises.this.finish();
								
								return;
							}
							case 2:
							{								
								loadPortion();
							}
							break;
						}
						
						if(portion.size() > 0)
						{
							launchExercise(false);
						}
						else
						{
							AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
							ab.setMessage(R.string.you_have_learnt_all_the_elements);
							
							ab.setPositiveButton
							(
								R.string.ok, 
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1) 
									{
										//Send broadcast to remove revision items list object
										Intent intent = new Intent("removeRevisionItems");
										
										sendBroadcast(intent);
										
										Exercises.this.finish();
									}
								}
							);
							
							ab.setOnCancelListener
				    		(
				    			new DialogInterface.OnCancelListener() 
				    			{
				    				@Override
				    				public void onCancel(DialogInterface arg0) 
				    				{
				    					//Send broadcast to remove revision items list object
				    					Intent intent = new Intent("removeRevisionItems");
				    					
				    					sendBroadcast(intent);
				    					
				    					Exercises.this.finish();
				    				}
				    			}
							);
							
							ab.show();
						}
    				}
    			}
    		);
			
			ad.show();
		}
		else
		{
			// The labeled switch dispatches on the name that getCurEx returns; a name without a
			// case launches nothing.
			KExercises: switch(portion.getCurEx(getApplicationContext()))
			{
				case "Card": launchCard(); break KExercises;	 
				case "Timer card": launchTimerCard(); break KExercises;	 
				case "Audio timer card": launchAudioTimerCard(); break KExercises;	 
				case "Mosaic": launchMosaic(); break KExercises;
				case "Choose translation": launchCTranslation(); break KExercises;
				case "Choose word": launchCWord(); break KExercises;
				case "Audio test": launchATest(); break KExercises;
				case "Writing (kanji)": launchKjWriting(); break KExercises;
				case "Writing (kana)": launchKnWriting(); break KExercises;
				case "Writing (combined)": launchCbWriting(); break KExercises;
				case "Hand writing": launchHWriting(); break KExercises;
			}
		}
	}
	/********************************************************************************************************************************************************/
	//Updates the number of elements left
	public void updateCounter()
	{
		// The header shows the mode label with the learnt count over the starting size; with 3 of
		// 20 learnt in mode 0, it reads the learning label followed by ": 3/20". Nothing is
		// written without an action bar or when the portion started empty.
		if((getActionBar() != null) && (portion.initSize() > 0))
        {
			TextView title = (TextView)findViewById(R.id.title);
			
			switch(CommonValues.mode)
			{
				//Case for learing
				case 0:
				{
					title.setText(getResources().getString(R.string.learning) + ": " + portion.getLearntCount() + "/" + portion.initSize());
				}
				break;
				//Case for cramming
				case 1:
				{
					title.setText(getResources().getString(R.string.cramming) + ": " + portion.getLearntCount() + "/" + portion.initSize());
				}
				break;
				//Case for additional revision or additional hand mode revision
				case 2:
				{						
					title.setText(getResources().getString(R.string.revision) + ": " + portion.getLearntCount() + "/" + portion.initSize());
				}
				break;
			}
		}
	}
	/********************************************************************************************************************************************************/
	public ImageButton PronButton(final Word w)
	{
		// Builds a button that speaks the given word and waits when clicked. Each side is 90 dp
		// converted to pixels and rounded: 180 px at density 2.0, 135 px at 1.5.
		final Word wrd = w;
		
		ImageButton b = new ImageButton(getApplicationContext());
		
		b.setOnClickListener
		(
			new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					CommonOps.speakAndWait(Exercises.this.getApplicationContext(), wrd);
				}
			}
		);
		
		b.setBackgroundResource(R.drawable.sound_button);

        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		//Construct button layout params
		float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		TableRow.LayoutParams params = new TableRow.LayoutParams((int) ((90 * scale) + 0.5f), (int) ((90 * scale) + 0.5f));

		b.setLayoutParams(params);
		
		return b;
	}
	/********************************************************************************************************************************************************/
	//Launches the card exercise
	public void launchCard()
	{
		// Shows kanji, or a hiragana or katakana label for kana words, together with kana and
		// meaning, and speaks the word; tapping the frame scores the word as correct and moves on.
		currentExercise = "Card";
		
		if(getCurrentFocus()!=null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
				
		// The type picks the kanji line: a script label for kana words, the kanji display for all
		// others.
		int type = portion.getCurrentWord().getType();
		
		shell.removeAllViews();
		
		//Remove pron button
		butt.removeAllViews();
		
		LinearLayout Card = (LinearLayout)getLayoutInflater().inflate(R.layout.card_layout, null, false);
		shell.addView(Card);
		// findViewById on the activity finds card_frame because the card was just added to shell
		// and the old views were removed.
		cardFrame = (LinearLayout) findViewById(R.id.card_frame);
		// Long-pressing the frame opens the word's context menu.
		registerForContextMenu(cardFrame);
		
		// The tap locks the frame, and the word is scored after 100 ms.
		cardFrame.setOnClickListener
		(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cardFrame.setBackgroundResource(R.drawable.glass_pressed);
					
					cardFrame.setClickable(false);
					
					Timer t = new Timer();
					t.schedule
					(
						new TimerTask()
						{
							@Override
							public void run()
							{
								runOnUiThread
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											portion.addPoints(getApplicationContext());
											
											launchExercise(false);
										}
									}
								);
						    }
						}, 
						100
					);
				}
			}
		);
		
		// The pronunciation button appears only while sound is enabled.
		if(SFiles.getSettings().soundEnabled)
		{
			ImageButton pron = PronButton(portion.getCurrentWord()) ;
			
			butt.addView(pron);
		}
		
		TextView kj = (TextView) Card.findViewById(R.id.card_kanji);
		TextView kn = (TextView) Card.findViewById(R.id.card_kana);
		TextView mn = (TextView) Card.findViewById(R.id.card_meaning);
		
		switch(type)
		{
			case Word.TYPE_HIRAGANA:
			{
				kj.setText("<"+getResources().getString(R.string.hiragana)+">");	
			}
			break;
			case Word.TYPE_KATAKANA:
			{
				kj.setText("<"+getResources().getString(R.string.katakana)+">");
			}
			break;
			default:
			{
				kj.setText(portion.getCurrentWord().getKanjiDisplay());
			}
			break;
		}
		
		// Empty kanji text gets text size 0 so it takes no visible space. Words use 55 sp and the
		// kana script labels 30 sp.
		if(kj.getText().length() > 0)
		{
			if(type == Word.TYPE_WORD)
			{
				kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
			}
			else
			{
				kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			}
		}
		else
		{
			// The single-argument setTextSize uses sp units.
			kj.setTextSize(0);
		}
		
		kn.setText(portion.getCurrentWord().getKana());
		kn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		
		mn.setText(portion.getCurrentWord().getMeaning());
		mn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		
		// The word is spoken every time a plain card appears.
		CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
	}
	/********************************************************************************************************************************************************/
	public void launchTimerCard()
	{
		// Shows the word without its meaning and runs a ten-second countdown, after which
		// timerCardCancel reveals everything. A frame tap reveals the card early, and the correct
		// and wrong buttons score the word and move on.
		currentExercise = "Timer card";
		
		if(getCurrentFocus()!=null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		int type = portion.getCurrentWord().getType();
		
		shell.removeAllViews();
		
		//Remove pron button
		butt.removeAllViews();
		
		//Get card inflater
		Card = (LinearLayout)getLayoutInflater().inflate(R.layout.card_layout, null, false);
		shell.addView(Card);
		cardFrame = (LinearLayout) findViewById(R.id.card_frame);
		registerForContextMenu(cardFrame);
		
		cardFrame.setOnClickListener
		(
			new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The frame tap only reveals the card; once timerCardCancel has set the timer
					// to null, further taps on the frame do nothing here.
					if(timerCardTimer != null)//card is playing
					{
						timerCardCancel();
						
						CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
					}
				}
			}	
		);
		
		TextView kj = (TextView) Card.findViewById(R.id.card_kanji);
		TextView kn = (TextView) Card.findViewById(R.id.card_kana);
		final TextView mn = (TextView) Card.findViewById(R.id.card_meaning);
		final TextView tm = (TextView) Card.findViewById(R.id.card_timer);
		// The visible countdown label is what the timer task and the other timer handlers test, so
		// it must be shown before the countdown starts.
		tm.setVisibility(View.VISIBLE);
		
		ImageButton cor = (ImageButton) Card.findViewById(R.id.correct_button);		
		ImageButton wrn = (ImageButton) Card.findViewById(R.id.clear_button);
		
		//correct button
		cor.setOnClickListener
		(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Both answer buttons lock the frame and act after 100 ms, like the plain
					// card.
					cardFrame.setBackgroundResource(R.drawable.glass_pressed);
					
					cardFrame.setClickable(false);
					
					Timer t = new Timer();
					t.schedule
					(
						new TimerTask()
						{
							@Override
							public void run()
							{
								runOnUiThread
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											portion.addPoints(getApplicationContext());
											
											launchExercise(false);
										}
									}
								);
						    }
						}, 
						100
					);
				}
			}
		);
		
		//wrong button
		wrn.setOnClickListener
		(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The wrong button locks the frame the same way, so only one of the two
					// buttons can act.
					cardFrame.setBackgroundResource(R.drawable.glass_pressed);
					
					cardFrame.setClickable(false);
					
					Timer t = new Timer();
					t.schedule
					(
						new TimerTask()
						{
							@Override
							public void run()
							{
								runOnUiThread
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											// The wrong button subtracts points and then still
											// calls addPoints before moving on; the audio timer
											// card uses the same order.
											portion.subtractPoints(getApplicationContext());
											portion.addPoints(getApplicationContext());
											
											launchExercise(false);
										}
									}
								);
						    }
						}, 
						100
					);
				}
			}	
		);
		
		switch(type)
		{
			// For TYPE_WORD the kana is hidden when kanji exists. For kana words the script label
			// stays hidden until the reveal. The meaning is hidden in every case.
			case Word.TYPE_WORD:
			{
				kj.setText(portion.getCurrentWord().getKanjiDisplay());
				
				//Remove kana if kanji exists
				if(portion.getCurrentWord().getKanji().length() != 0)
				{
					kn.setVisibility(View.GONE);
				}
			}
			break;
			case Word.TYPE_HIRAGANA:
			{
				kj.setText("<"+getResources().getString(R.string.hiragana)+">");
				
				kj.setVisibility(View.GONE);
			}
			break;
			case Word.TYPE_KATAKANA:
			{
				kj.setText("<"+getResources().getString(R.string.katakana)+">");
				
				kj.setVisibility(View.GONE);
			}
			break;
		}
		
		if( kj.getText().length() > 0)
		{
			if(type == Word.TYPE_WORD)
			{
				kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
			}
			else
			{
				kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			}
		}
		else
		{
			kj.setTextSize(0);
		}
		
		kn.setText(portion.getCurrentWord().getKana());
		kn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		
		mn.setText(portion.getCurrentWord().getMeaning());
		mn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		// The meaning stays hidden until timerCardCancel shows it.
		mn.setVisibility(View.GONE);
		
		tm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		
		//Timer
		timerCardTimer = new Timer();
		
		// Same countdown as in updateExercises: the label shows 10 down to 1 at one-second ticks,
		// then the card is revealed and the word spoken.
		timerCardTimer.schedule
		(
		    new TimerTask()
		    {
		    	// The counter lives in this task, so every new task starts at 10.
		    	int i = 10;
		    	
		    	@Override
		    	public void run()
		    	{
					//Don't do anything if activity is paused or card collapsed
		    		if(!paused && tm.getVisibility() != View.GONE)
		    		{
			        	if(i > 0)
			        	{
			        		runOnUiThread
			        		(
								new Runnable()
								{
									@Override
									public void run()
									{
										tm.setText(i + "");
										
										i--;
									}
								}
			        		);
			        	}
			        	else
			        	{
			        		runOnUiThread
			        		(
								new Runnable()
								{
									@Override
									public void run()
									{
										timerCardCancel();
										
										CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
									}
								}
			        		);
			        	}
		    		}
		    		else
		    		{
		    			cancel();
		    		}
		    	}
		    }, 
		    0, 
		    1000
		);
	}
	/********************************************************************************************************************************************************/
	public void launchAudioTimerCard()
	{
		// With sound off it becomes a plain timer card. Otherwise the word is only spoken: "???"
		// holds the kanji line's place, kana and meaning are hidden, and timerCardCancel fills in
		// the real text.
		if(!SFiles.getSettings().soundEnabled)
		{
			launchTimerCard();
		}
		else
		{
		
			currentExercise = "Audio timer card";
			
			if(getCurrentFocus()!=null)
			{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			
			shell.removeAllViews();
			
			//Remove pron button
			butt.removeAllViews();
			
			//Get card inflater
			Card = (LinearLayout)getLayoutInflater().inflate(R.layout.card_layout, null, false);
			shell.addView(Card);
			cardFrame = (LinearLayout) findViewById(R.id.card_frame);
			registerForContextMenu(cardFrame);
			
			cardFrame.setOnClickListener
			(
				new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if(timerCardTimer != null)//card is playing
						{
							timerCardCancel();
							
							CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
						}
					}
				}	
			);
			
			// Sound is enabled on this path, so the pronunciation button is always added.
			ImageButton pron = PronButton(portion.getCurrentWord()) ;
			
			butt.addView(pron);
			
			TextView kj = (TextView) Card.findViewById(R.id.card_kanji);
			TextView kn = (TextView) Card.findViewById(R.id.card_kana);
			final TextView mn = (TextView) Card.findViewById(R.id.card_meaning);
			final TextView tm = (TextView) Card.findViewById(R.id.card_timer);
			tm.setVisibility(View.VISIBLE);
			
			ImageButton cor = (ImageButton) Card.findViewById(R.id.correct_button);		
			ImageButton wrn = (ImageButton) Card.findViewById(R.id.clear_button);
						
			//correct button
			cor.setOnClickListener
			(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						cardFrame.setBackgroundResource(R.drawable.glass_pressed);
						
						cardFrame.setClickable(false);
						
						Timer t = new Timer();
						t.schedule
						(
							new TimerTask()
							{
								@Override
								public void run()
								{
									runOnUiThread
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												portion.addPoints(getApplicationContext());
												
												launchExercise(false);
											}
										}
									);
							    }
							}, 
							100
						);
					}
				}
			);
			
			//wrong button
			wrn.setOnClickListener
			(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						cardFrame.setBackgroundResource(R.drawable.glass_pressed);
						
						cardFrame.setClickable(false);
						
						Timer t = new Timer();
						t.schedule
						(
							new TimerTask()
							{
								@Override
								public void run()
								{
									runOnUiThread
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												portion.subtractPoints(getApplicationContext());
												portion.addPoints(getApplicationContext());
												
												launchExercise(false);
											}
										}
									);
							    }
							}, 
							100
						);
					}
				}	
			);
			
			//We show kanji/kana for the location of the text, but we hide them
			kj.setText("???");
			// The placeholder gets the word text size, so the layout does not shift much when the
			// real kanji replaces it.
			kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
			
			kn.setText(portion.getCurrentWord().getKana());
			kn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);	
			// Kana is hidden as well, so only the spoken word is given during the countdown.
			kn.setVisibility(View.GONE);
			
			mn.setText(portion.getCurrentWord().getMeaning());
			mn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			mn.setVisibility(View.GONE);
			
			tm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			
			//Timer
			timerCardTimer = new Timer();
			
			timerCardTimer.schedule
			(
			    new TimerTask()
			    {
			    	int i = 10;
			    	
			    	@Override
			    	public void run()
			    	{
						//Don't do anything if activity is paused or card collapsed
			    		if(!paused && tm.getVisibility() != View.GONE)
			    		{
				        	if(i > 0)
				        	{
				        		runOnUiThread
				        		(
									new Runnable()
									{
										@Override
										public void run()
										{
											tm.setText(i + "");
											
											i--;
										}
									}
				        		);
				        	}
				        	else
				        	{
				        		runOnUiThread
				        		(
									new Runnable()
									{
										@Override
										public void run()
										{
											timerCardCancel();
											
											CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
										}
									}
				        		);
				        	}
			    		}
			    		else
			    		{
			    			cancel();
			    		}
			    	}
			    }, 
			    0, 
			    1000
			);
			
			// The word is spoken at launch so it is heard during the countdown; the reveal speaks
			// it again.
			CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
		}
	}
	/********************************************************************************************************************************************************/
	private void timerCardCancel()
	{
		// Stops any running countdown and reveals the card: hides the timer label, shows the
		// answer buttons, brings back the kanji line, shows kana and meaning, and rebuilds the
		// pronunciation button. It reads its views from the Card field, so it needs a timer card
		// layout in that field.
		if(timerCardTimer != null)
		{
			timerCardTimer.cancel();
			timerCardTimer.purge();
			
			timerCardTimer = null;
		}
		
		TextView kj = (TextView) Card.findViewById(R.id.card_kanji);
		TextView kn = (TextView) Card.findViewById(R.id.card_kana);
		TextView mn = (TextView) Card.findViewById(R.id.card_meaning);
		TextView tm = (TextView) Card.findViewById(R.id.card_timer);
		LinearLayout buttons = (LinearLayout) Card.findViewById(R.id.card_buttons);
		
		
		// With the timer label gone, running tasks cancel themselves and the updateExercises check
		// no longer restarts a countdown.
		tm.setVisibility(View.GONE);
		buttons.setVisibility(View.VISIBLE);
		
		// A timer card hid the kanji line only for kana words; it comes back only if it holds
		// text.
		if(currentExercise.equals("Timer card"))//Show the hidden kanji again
		{
			if(kj.getText().length() > 0)
			{
				kj.setVisibility(View.VISIBLE);
			}	
		}
		else if(currentExercise.equals("Audio timer card"))
		{
			// An audio timer card replaces the "???" placeholder with the real kanji display or a
			// script label.
			switch(portion.getCurrentWord().getType())
			{
				case Word.TYPE_WORD:
				{
					kj.setText(portion.getCurrentWord().getKanjiDisplay());
					
					if(kj.getText().length() > 0)
					{
						kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
					}
					else
					{
						kj.setTextSize(0);
					}
				}
				break;
				case Word.TYPE_HIRAGANA:
				{
					kj.setText("<" + getResources().getString(R.string.hiragana)+">");
					
					kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				}
				break;
				case Word.TYPE_KATAKANA:
				{
					kj.setText("<" + getResources().getString(R.string.katakana)+">");
					
					kj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				}
				break;
			}	
		}
		
		
		kn.setVisibility(View.VISIBLE);
		mn.setVisibility(View.VISIBLE);
		
		// The pronunciation button is rebuilt after the reveal; this is the point from which
		// switchSound also shows it for a timer card.
		butt.removeAllViews();
		
		if(SFiles.getSettings().soundEnabled)
		{
			ImageButton pron = PronButton(portion.getCurrentWord());
			
			butt.addView(pron);
		}
	}
	/********************************************************************************************************************************************************/
	//Launches mosaic exercise
	public void launchMosaic()
	{
		// Matches words to their meanings in a grid of two button columns. A mosaic with no words
		// moves on, a single word becomes a plain card, and otherwise rows are either built new or
		// the retained rows are attached to the new shell.
		currentExercise = "Mosaic";
		
		if(getCurrentFocus()!=null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		shell.removeAllViews();
		
		//Remove pron button
		butt.removeAllViews();
		
		// An MPortion restored from the cache is reused, so the mosaic continues where it stopped.
		if( MPortion == null )
		{
			MPortion = new MosaicPortion(getApplicationContext(), portion);
		}
		
		// An empty mosaic is dropped, and launchExercise(false) advances to the next word.
		if(MPortion.size() == 0)
		{
			MPortion = null;
			
			launchExercise(false);
		}
		else if(MPortion.size() == 1)
		{
			// One word cannot form a matching grid, so a plain card is shown instead.
			MPortion = null;
			
			launchCard();
		}
		else
		{
			// MosBut is non-null only when rows were retained across a configuration change;
			// otherwise rows are built new.
			if(MosBut == null)
			{
			    MosBut = new LinearLayout[MPortion.size()];
			    
			    // Each row gets weight 10 out of a sum of size times 10, so the rows share the
			    // height evenly; five words give a sum of 50.
			    shell.setWeightSum((MPortion.size() * 10) );
			    
			    LayoutInflater inflater = getLayoutInflater();
			    //Insert all the mosaics
		        for(int i = 0; i < MPortion.size(); i++)
		        {
		        	MosBut[i] = (LinearLayout)inflater.inflate(R.layout.mosaic_layout, null, false);
		            shell.addView(MosBut[i]);
		            
		            MosBut[i].setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 10));
		        }
		        
		        // Every row starts unmatched.
		        wleft = MPortion.size();
		        
		        //Constructs a random order from 0 to MosBut.length
		        ArrayList<Integer> Order = new ArrayList<Integer>();
		        for(int i = 0; i < MPortion.size(); i++)
		        {
		        	Order.add(i);
		        }
		        
		        //Make 2 mixed order lists
		        ArrayList<Integer> MixedOrder1 = new ArrayList<Integer>();

		        // Both columns are shuffled independently by drawing a random remaining index at
		        // each step; for three words, Order 0, 1, 2 might give 2, 0, 1 for the left and 1,
		        // 2, 0 for the right.
		        Random rn = new Random();
		        
		        for(int i = 0; i < MPortion.size(); i++)
		        {
		        	int NextItem = rn.nextInt(Order.size());
		        	
		        	MixedOrder1.add(Order.get(NextItem));
		        	Order.remove(NextItem);
		        }
		        
		        // Order is empty after the first shuffle, so it is refilled for the second.
		        for(int i = 0; i < MPortion.size(); i++)
		        {
		        	Order.add(i);
		        }
		        
		        ArrayList<Integer> MixedOrder2 = new ArrayList<Integer>();
		        
		        for(int i = 0; i < MPortion.size(); i++)
		        {
		        	int NextItem = rn.nextInt(Order.size());
		        	
		        	MixedOrder2.add(Order.get(NextItem));
		        	Order.remove(NextItem);
		        }
		        //Mixed orders are done
		        
		        //Set for each mosaic the correct text and order numbers
		        for(int i = 0; i < MPortion.size(); i++)
				{
					// Left column: word text with plain and kana-joined tags, so switchKana can
					// relabel the buttons.
					Button b = (ContButton) MosBut[i].findViewById(R.id.mos_left);
					
					//Set up onCreateContextListener
			        registerForContextMenu(b);
				    
					// The word object goes into a tag so the context menu and removeLearntWords
					// can reach it from the button.
					b.setTag(R.string.ATTR_WORD, MPortion.get(MixedOrder1.get(i)));
					
					String opt = MPortion.get(MixedOrder1.get(i)).getKanjiDisplay();
					
					if(opt.length() != 0)
					{
						b.setTag(R.string.ATTR_OPT_SIMPLE, opt);
						
						opt += " : ";
						opt += MPortion.get(MixedOrder1.get(i)).getKana();
						b.setTag(R.string.ATTR_OPT_COMBINED, opt);
					}
					else//If no kanji available, make both tags kana
					{
						opt = MPortion.get(MixedOrder1.get(i)).getKana();
						b.setTag(R.string.ATTR_OPT_SIMPLE, opt);
						b.setTag(R.string.ATTR_OPT_COMBINED, opt);
					}
	            	
	            	// The current kana setting is applied right away.
	            	if(SFiles.getSettings().showKana)
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_COMBINED));
					}
					else
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_SIMPLE));
					}
					// ATTR_LIST_ORDER holds the word's row and is what a match compares;
					// ATTR_PORT_ORDER indexes MPortion.
					b.setTag(R.string.ATTR_LIST_ORDER, MPortion.get(MixedOrder1.get(i)).getRow());
					b.setTag(R.string.ATTR_PORT_ORDER, MixedOrder1.get(i));
					b.setTag(R.string.ATTR_BUTTON_NUMBER, i);
					b.setTag(R.string.ATTR_PRESSED, false);
					b.setOnClickListener(new MosListener());
					
					b = (ContButton) MosBut[i].findViewById(R.id.mos_right);
					
					//Set up onCreateContextListener
			        registerForContextMenu(b);
			        
					b.setTag(R.string.ATTR_WORD, MPortion.get(MixedOrder2.get(i)));
					// Right column: meanings only, which the kana toggle does not affect.
					b.setText(MPortion.get(MixedOrder2.get(i)).getMeaning());
					b.setTag(R.string.ATTR_LIST_ORDER, MPortion.get(MixedOrder2.get(i)).getRow());
					b.setTag(R.string.ATTR_PORT_ORDER, MixedOrder2.get(i));
					// Right buttons are numbered from size to 2 times size minus 1, and left ones
					// from 0 to size minus 1; MosListener uses this split to tell the columns
					// apart.
					b.setTag(R.string.ATTR_BUTTON_NUMBER, MPortion.size()+i);
					b.setTag(R.string.ATTR_PRESSED, false);
					b.setOnClickListener(new MosListener());
				}
			}
			else
			{
				// A view can have only one parent, so each kept row is detached from its old
				// layout before it joins the new shell. The meaning text is then set again from
				// the stored word, and both buttons get this activity's listener and menu.
				for(int i = 0 ; i < MPortion.size(); i++)
				{
					((LinearLayout)(MosBut[i].getParent())).removeView(MosBut[i]);
					
					// Retained rows were detached just above, so they can join the new shell.
					shell.addView(MosBut[i]);
					
					ContButton b = (ContButton)MosBut[i].findViewById(R.id.mos_right);
					Word w = (Word)b.getTag(R.string.ATTR_WORD);
					
					b.setText(w.getMeaning());
					b.setOnClickListener(new MosListener());
					registerForContextMenu(b);
					b = (ContButton)MosBut[i].findViewById(R.id.mos_left);
					b.setOnClickListener(new MosListener());
					registerForContextMenu(b);
				}
			}
		}
	}
	/********************************************************************************************************************************************************/
	//Launches choose translation exercise
	public void launchCTranslation()
	{
		// Shows the word and six meaning buttons, one of them correct at a random slot; a wrong
		// pick reveals the meaning and subtracts points, and the right pick scores and moves on.
		// With a single row in SFiles.originalData there are no distractors, so a card is shown
		// instead.
		currentExercise = "Choose translation";
		
		// With one row, launchCard changes currentExercise to Card.
		if(SFiles.originalData.size() == 1)
		{
			launchCard();
		}
		else
		{
			if(getCurrentFocus()!=null)
			{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			
			int type = portion.getCurrentWord().getType();
			
			shell.removeAllViews();
			
			//Remove pron button
			butt.removeAllViews();
			
			LayoutInflater inflater = getLayoutInflater();
			
			//Get correct export
	        LinearLayout ChooseTranslation = (LinearLayout)inflater.inflate(R.layout.choices_layout, null, false);
	        shell.addView(ChooseTranslation);
			
			// Only TYPE_WORD gets the pronunciation button here; Choose word uses the opposite
			// rule.
			if(SFiles.getSettings().soundEnabled && type == Word.TYPE_WORD)
			{
				ImageButton pron = PronButton(portion.getCurrentWord());
				butt.addView(pron);
			}
			
			TextView tv = (TextView)ChooseTranslation.findViewById(R.id.choices_question);
			tv.setClickable(true);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
			
			//Set up onCreateContextListener
			registerForContextMenu(tv);
			
			//Alter question text to be kana if it's preferred
			String str = portion.getCurrentWord().getKanjiDisplay();
			
			if(str.length() != 0)
			{
				// Plain and kana-joined forms are stored as tags, so switchKana can swap the
				// question text later.
				tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
				
				str += " : ";
				str += portion.getCurrentWord().getKana();
				tv.setTag(R.string.ATTR_OPT_COMBINED, str);
			}
			else//If no kanji available, make both tags kana
			{
				str = portion.getCurrentWord().getKana();
				tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
				tv.setTag(R.string.ATTR_OPT_COMBINED, str);
			}
			
        	if(SFiles.getSettings().showKana)
			{
				tv.setText((String) tv.getTag(R.string.ATTR_OPT_COMBINED));
			}
			else
			{
				tv.setText((String) tv.getTag(R.string.ATTR_OPT_SIMPLE));
			}

			// corAnswer below is a slot from 0 to 5 among the six options.
			Random rn = new Random();

			//Choose a place to add the answer
			int corAnswer = rn.nextInt(6);

			final LinearLayout l = (LinearLayout) findViewById(R.id.choices_options);

			float scale = getApplicationContext().getResources().getDisplayMetrics().density;

			// Margins are 5 dp, rounded to pixels as in PronButton.
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	        
	        lp.setMargins((int)(5*scale+0.5f), (int)(5*scale+0.5f), (int)(5*scale+0.5f), (int)(5*scale+0.5f));
	        
			// mp holds the rows already used: the current row plus every chosen distractor.
			Map<Integer, Integer> mp = new HashMap<Integer, Integer>();

			for(int i = 0; i < 6; i++)
			{
				// The loop redraws while the drawn row equals the current row, or repeats a used
				// row while unused rows remain. With 4 rows, once the current row and 3
				// distractors are in mp, later distractors may repeat rows but never the current
				// one.
				Integer falseAnswer = originalRow();

				mp.put(falseAnswer, null);

				if(i != corAnswer)
				{
					//Find a valid false answer
					while((falseAnswer == originalRow())
					|| (mp.containsKey(falseAnswer) && (mp.size() < SFiles.originalData.size())))
					{
						// The distractor row is drawn uniformly from all of SFiles.originalData.
						falseAnswer = rn.nextInt(SFiles.originalData.size());
					}

					mp.put(falseAnswer, null);

					Button b = new Button(this);

					//Setup button parameters
					b.setBackgroundResource(R.drawable.btn_colored);
					b.setTextColor(Color.parseColor("#000000"));

					switch(type)
					{
						case Word.TYPE_HIRAGANA:
						{
							// Kana words get a hiragana or katakana marker after every option,
							// distractors included.
							b.setText(SFiles.originalData.get(falseAnswer).getMeaning() + " (" + getResources().getString(R.string.hir)+ ")");
						} break;
						case Word.TYPE_KATAKANA:
						{
							b.setText(SFiles.originalData.get(falseAnswer).getMeaning() + " (" + getResources().getString(R.string.kat)+ ")");
						} break;
						default:
						{
							b.setText(SFiles.originalData.get(falseAnswer).getMeaning());
						} break;
					}

					b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					b.setMaxLines(2);
					b.setEllipsize(TruncateAt.END);

					b.setLayoutParams(lp);
					b.setOnClickListener
					(
						new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								TextView tv = (TextView)findViewById(R.id.choices_answer);

								tv.setText(portion.getCurrentWord().getMeaning());
								tv.setVisibility(View.VISIBLE);

								// A wrong pick shows the right meaning and subtracts points; the
								// other buttons stay active.
								portion.subtractPoints(getApplicationContext());
							}
						}
					);

					l.addView(b);
				}
				else
				{
					Button b = new Button(this);

					//Setup button parameters
					b.setBackgroundResource(R.drawable.btn_colored);
					b.setTextColor(Color.parseColor("#000000"));

					switch(type)
					{
						case Word.TYPE_HIRAGANA:
						{
							b.setText(portion.getCurrentWord().getMeaning() + " (" + getResources().getString(R.string.hir)+ ")");
						} break;
						case Word.TYPE_KATAKANA:
						{
							b.setText(portion.getCurrentWord().getMeaning() + " (" + getResources().getString(R.string.kat)+ ")");
						} break;
						default:
						{
							b.setText(portion.getCurrentWord().getMeaning());
						} break;
					}

					b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					b.setMaxLines(2);
					b.setEllipsize(TruncateAt.END);

					b.setLayoutParams(lp);
					b.setOnClickListener
					(
						new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								//Disable button clicks so people don't press again
								for(int i = 0; i < 6; i++)
								{
									l.getChildAt(i).setClickable(false);
								}
								
								// The right pick scores at once, without the 100 ms delay of the
								// card exercises.
								portion.addPoints(getApplicationContext());
								launchExercise(false);
							}
						}
					);

					l.addView(b);
				}
			}
			
			// Speech at launch only for TYPE_WORD, the same rule as the pronunciation button here.
			if(type == Word.TYPE_WORD)
			{
				CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
			}
		}
	}
	/********************************************************************************************************************************************************/
	//Launches choose word exercise
	public void launchCWord()
	{
		// Reverse of choose translation: the meaning is the question and six word buttons are the
		// options, each built with plain and kana-joined tags for switchKana. The pronunciation
		// button and speech are used for types other than TYPE_WORD.
		currentExercise = "Choose word";
		
		if(SFiles.originalData.size() == 1)
		{
			launchCard();
		}
		else
		{
			if(getCurrentFocus()!=null)
			{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			
			int type = portion.getCurrentWord().getType();
			
			shell.removeAllViews();
			

			//Remove pron button
			butt.removeAllViews();
			
			LayoutInflater inflater = getLayoutInflater();
			
			//Get correct export
	        LinearLayout ChooseWord = (LinearLayout)inflater.inflate(R.layout.choices_layout, null, false);	
	        shell.addView(ChooseWord);
			
			// Here the button is shown for every type except TYPE_WORD.
			if(SFiles.getSettings().soundEnabled && type != Word.TYPE_WORD)
			{
				ImageButton pron = PronButton(portion.getCurrentWord());
				butt.addView(pron);
			}
			
			TextView tv = (TextView)ChooseWord.findViewById(R.id.choices_question);
			
			tv.setClickable(true);
			
			//Set up onCreateContextListener
			registerForContextMenu(tv);
			
			// The question is the meaning, with a script marker for kana words.
			switch(type)
			{
				case Word.TYPE_HIRAGANA:
				{
					tv.setText(portion.getCurrentWord().getMeaning() + " (" + getResources().getString(R.string.hir)+ ")");
				} break;
				case Word.TYPE_KATAKANA:
				{
					tv.setText(portion.getCurrentWord().getMeaning() + " (" + getResources().getString(R.string.kat)+ ")");
				} break;
				default:
				{
					tv.setText(portion.getCurrentWord().getMeaning());
				} break;
			}

			Random rn = new Random();

			//Choose a place to add the answer
			int corAnswer = rn.nextInt(6);

			final LinearLayout l = (LinearLayout) findViewById(R.id.choices_options);

			float scale = getApplicationContext().getResources().getDisplayMetrics().density;

			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	        
	        lp.setMargins((int)(5*scale+0.5f), (int)(5*scale+0.5f), (int)(5*scale+0.5f), (int)(5*scale+0.5f));
	        
			Map<Integer, Integer> mp = new HashMap<Integer, Integer>();

			for(int i = 0; i < 6; i++)
			{
				Integer falseAnswer = originalRow();

				mp.put(falseAnswer, null);

				if(i != corAnswer)
				{
					//Find a valid false answer
					while((falseAnswer == originalRow())
					|| (mp.containsKey(falseAnswer) && (mp.size() < SFiles.originalData.size())))
					{
						falseAnswer = rn.nextInt(SFiles.originalData.size());
					}

					mp.put(falseAnswer, null);

					Button b = new Button(this);

					//Setup button parameters
					b.setBackgroundResource(R.drawable.btn_colored);
					b.setTextColor(Color.parseColor("#000000"));
					
					String str = SFiles.originalData.get(falseAnswer).getKanjiDisplay();
					
					if(str.length() != 0)
					{
						b.setTag(R.string.ATTR_OPT_SIMPLE, str);
						
						str += " : ";
						str += SFiles.originalData.get(falseAnswer).getKana();
						b.setTag(R.string.ATTR_OPT_COMBINED, str);
					}
					else//If no kanji available, make both tags kana
					{
						str = SFiles.originalData.get(falseAnswer).getKana();
						b.setTag(R.string.ATTR_OPT_SIMPLE, str);
						b.setTag(R.string.ATTR_OPT_COMBINED, str);
					}
					
					// The options follow the current kana setting and are relabelled by switchKana
					// later.
					if(SFiles.getSettings().showKana)
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_COMBINED));
					}
					else
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_SIMPLE));
					}
					
					b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					b.setMaxLines(2);
					b.setEllipsize(TruncateAt.END);

					b.setLayoutParams(lp);
					b.setOnClickListener
					(
						new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								TextView tv = (TextView)findViewById(R.id.choices_answer);

								// A wrong pick shows the kana-joined form of the right answer,
								// whatever the kana setting.
								String str = portion.getCurrentWord().getKanjiDisplay();
								
								if(str.length() != 0)
								{
									tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
									
									str += " : ";
									str += portion.getCurrentWord().getKana();
									tv.setTag(R.string.ATTR_OPT_COMBINED, str);	
								}
								else//If no kanji available, make both tags kana
								{
									str = portion.getCurrentWord().getKana();
									tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
									tv.setTag(R.string.ATTR_OPT_COMBINED, str);
								}
								
								// The combined tag equals the plain one for words without kanji,
								// so this shows kana alone in that case.
								tv.setText((String) tv.getTag(R.string.ATTR_OPT_COMBINED));
								
								tv.setVisibility(View.VISIBLE);

								portion.subtractPoints(getApplicationContext());
							}
						}
					);

					l.addView(b);
				}
				else
				{
					Button b = new Button(this);

					//Setup button parameters
					b.setBackgroundResource(R.drawable.btn_colored);
					b.setTextColor(Color.parseColor("#000000"));
					
					String str = portion.getCurrentWord().getKanjiDisplay();

					if(str.length() != 0)
					{
						b.setTag(R.string.ATTR_OPT_SIMPLE, str);
						
						str += " : ";
						str += portion.getCurrentWord().getKana();
						b.setTag(R.string.ATTR_OPT_COMBINED, str);
					}
					else//If no kanji available, make both tags kana
					{
						str = portion.getCurrentWord().getKana();
						b.setTag(R.string.ATTR_OPT_SIMPLE, str);
						b.setTag(R.string.ATTR_OPT_COMBINED, str);
					}
	            	
	            	if(SFiles.getSettings().showKana)
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_COMBINED));
					}
					else
					{
						b.setText((String) b.getTag(R.string.ATTR_OPT_SIMPLE));
					}

					b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					b.setMaxLines(2);
					b.setEllipsize(TruncateAt.END);

					b.setLayoutParams(lp);
					b.setOnClickListener
					(
						new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								//Disable button clicks so people don't press again
								for(int i = 0; i < 6; i++)
								{
									l.getChildAt(i).setClickable(false);
								}
								
								portion.addPoints(getApplicationContext());
								launchExercise(false);
							}
						}
					);

					l.addView(b);
				}
			}
			
			// Speech at launch for every type except TYPE_WORD, matching the button rule above.
			if(type != Word.TYPE_WORD)
			{
				CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
			}
		}
	}
	/********************************************************************************************************************************************************/
	public void launchATest()
	{
		// Speaks the word and hides it behind "???". Kana words are answered by choosing kana,
		// other words by choosing the meaning. Without sound it becomes Choose word for kana words
		// and Choose translation for all other types.
		currentExercise = "Audio test";
		
		if(SFiles.originalData.size() == 1)
		{
			launchCard();
		}
		else
		{
			int type = portion.getCurrentWord().getType();
			
			// With sound off there is nothing to listen to, so a silent choice exercise replaces
			// the audio test.
			if(!SFiles.getSettings().soundEnabled)
			{
				switch(type)
				{
					case Word.TYPE_HIRAGANA:
					case Word.TYPE_KATAKANA:
					{
						launchCWord();
					}
					break;
					default:
					{
						launchCTranslation();
					}
				}
			}
			else
			{
				if(getCurrentFocus()!=null)
				{
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				
				shell.removeAllViews();
			
				//Remove pron button
				butt.removeAllViews();
				
				LayoutInflater inflater = getLayoutInflater();
				
				//Get correct export
		        LinearLayout ChooseTranslation = (LinearLayout)inflater.inflate(R.layout.choices_layout, null, false);
		        shell.addView(ChooseTranslation);
				
				if(SFiles.getSettings().soundEnabled)
				{
					ImageButton pron = PronButton(portion.getCurrentWord());
					butt.addView(pron);
				}
				
				// The question starts hidden and is filled in by either a wrong or a right pick.
				TextView tv = (TextView)ChooseTranslation.findViewById(R.id.choices_question);
				tv.setClickable(true);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
				
				//Set up onCreateContextListener
				registerForContextMenu(tv);
				
				//Hide the question until it's answered
				tv.setText("???");
				
				// For kana words the script is hinted below the hidden question.
				TextView tv1 = (TextView) findViewById(R.id.choices_answer);
				switch(type)
				{
					case Word.TYPE_HIRAGANA:
					{
						tv1.setText("(" + getResources().getString(R.string.hiragana)+ ")");
					} break;
					case Word.TYPE_KATAKANA:
					{
						tv1.setText("(" + getResources().getString(R.string.katakana)+ ")");
					} break;
				}

				Random rn = new Random();

				//Choose a place to add the answer
				int corAnswer = rn.nextInt(6);

				final LinearLayout l = (LinearLayout) findViewById(R.id.choices_options);

				float scale = getApplicationContext().getResources().getDisplayMetrics().density;

				TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		        
		        lp.setMargins((int)(5*scale+0.5f), (int)(5*scale+0.5f), (int)(5*scale+0.5f), (int)(5*scale+0.5f));
		        
				Map<Integer, Integer> mp = new HashMap<Integer, Integer>();

				for(int i = 0; i < 6; i++)
				{
					// Distractors are chosen as in launchCTranslation.
					int falseAnswer = originalRow();

					mp.put(falseAnswer, null);

					if(i != corAnswer)
					{
						//Find a valid false answer
						while((falseAnswer == originalRow())
						|| (mp.containsKey(falseAnswer) && (mp.size() < SFiles.originalData.size())))
						{
							falseAnswer = rn.nextInt(SFiles.originalData.size());
						}

						mp.put(falseAnswer, null);

						Button b = new Button(this);

						//Setup button parameters
						b.setBackgroundResource(R.drawable.btn_colored);
						b.setTextColor(Color.parseColor("#000000"));
						
						//Kana options for kana words, meanings otherwise
						switch(type)
						{
							case Word.TYPE_HIRAGANA:
							case Word.TYPE_KATAKANA:
							{
								// The options are the kana of other rows for kana words, so the
								// answer depends on the sound alone.
								b.setText(SFiles.originalData.get(falseAnswer).getKana());
							} break;
							default:
							{
								b.setText(SFiles.originalData.get(falseAnswer).getMeaning());
							} break;
						}

						b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
						b.setMaxLines(2);
						b.setEllipsize(TruncateAt.END);

						b.setLayoutParams(lp);
						b.setOnClickListener
						(
							new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// A wrong pick reveals the word in kana-joined form and its
									// meaning, and subtracts points.
									TextView tv = (TextView)findViewById(R.id.choices_question);

									String str = portion.getCurrentWord().getKanjiDisplay();

									if(str.length() != 0)
									{
										tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
										
										str += " : ";
										str += portion.getCurrentWord().getKana();
										tv.setTag(R.string.ATTR_OPT_COMBINED, str);
									}
									else//If no kanji available, make both tags kana
									{
										str = portion.getCurrentWord().getKana();
										tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
										tv.setTag(R.string.ATTR_OPT_COMBINED, str);
									}
									
									tv.setText((String) tv.getTag(R.string.ATTR_OPT_COMBINED));
									
									tv = (TextView)findViewById(R.id.choices_answer);
									
									tv.setText(portion.getCurrentWord().getMeaning());
									tv.setVisibility(View.VISIBLE);

									// The other options stay active after a wrong pick, so the
									// right one can still be chosen.
									portion.subtractPoints(getApplicationContext());
								}
							}
						);

						l.addView(b);
					}
					else
					{
						Button b = new Button(this);

						//Setup button parameters
						b.setBackgroundResource(R.drawable.btn_colored);
						b.setTextColor(Color.parseColor("#000000"));

						switch(type)
						{
							case Word.TYPE_HIRAGANA:
							case Word.TYPE_KATAKANA:
							{
								b.setText(portion.getCurrentWord().getKana());
							} break;
							default:
							{
								b.setText(portion.getCurrentWord().getMeaning());
							} break;
						}
						
						b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
						b.setMaxLines(2);
						b.setEllipsize(TruncateAt.END);

						b.setLayoutParams(lp);
						b.setOnClickListener
						(
							new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									//Disable button clicks so people don't press again
									for(int i = 0; i < 6; i++)
									{
										l.getChildAt(i).setClickable(false);
									}
									
									//Change background of correct answer
									Button b = (Button)v;
									
									// The right pick is marked with the pressed background before
									// the delay.
									b.setBackgroundResource(R.drawable.btn_colored_pressed);
									
									TextView tv = (TextView)findViewById(R.id.choices_question);
	
									String str = portion.getCurrentWord().getKanjiDisplay();
	
									if(str.length() != 0)
									{
										tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
										
										str += " : ";
										str += portion.getCurrentWord().getKana();
										tv.setTag(R.string.ATTR_OPT_COMBINED, str);
									}
									else//If no kanji available, make both tags kana
									{
										str = portion.getCurrentWord().getKana();
										tv.setTag(R.string.ATTR_OPT_SIMPLE, str);
										tv.setTag(R.string.ATTR_OPT_COMBINED, str);
									}
									
									// When isSubtracted reports that points were already taken,
									// the question keeps the text that the wrong pick or the
									// reference prompt left.
									if(!portion.isSubtracted())
									{
										//Alter text if the user hasn't checked the reference already
										if(SFiles.getSettings().showKana)
										{
											tv.setText((String) tv.getTag(R.string.ATTR_OPT_COMBINED));
										}
										else
										{
											tv.setText((String) tv.getTag(R.string.ATTR_OPT_SIMPLE));
										}
									}
									
									// After 100 ms the word is scored and the next exercise
									// starts, leaving the revealed answer briefly on screen.
									Timer t = new Timer();
									t.schedule
									(
										new TimerTask()
										{
											@Override
											public void run()
											{
												runOnUiThread
												(
													new Runnable()
													{
														@Override
														public void run()
														{
															portion.addPoints(getApplicationContext());															
															launchExercise(false);
														}
													}
												);
											}
										}, 
										100
									);
								}
							}
						);

						l.addView(b);
					}
				}
				// Spoken once at launch; the pronunciation button plays it again.
				CommonOps.speak(getApplicationContext(), portion.getCurrentWord());
			}
		}
	}
	/********************************************************************************************************************************************************/
	private void setActiveTextField(EditText et)
	{
		// Forwards the focused field to whichever per-exercise listeners exist; launchExercise
		// sets all three to null, so only listeners of the current exercise receive it.
		if(kl != null)
		{
			kl.setActiveTextField(et);
		}
		if(bl != null)
		{
			bl.setActiveTextField(et);
		}
		if(wtl != null)
		{
			wtl.setActiveTextField(et);
		}
	}
	/********************************************************************************************************************************************************/
	//Launch kanji writing
	public void launchKjWriting()
	{
		// Asks for the kanji form of a word given its meaning and offers a keypad of the word's
		// distinct kanji mixed with nearby distractor kanji; a word with no kanji display falls
		// back to kana writing.
		currentExercise = "Writing (kanji)";
		
		shell.removeAllViews();

		//Remove pron button
		butt.removeAllViews();
		
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout KanjiWriting = (LinearLayout)inflater.inflate(R.layout.kjwriting_layout, null, false);
		shell.addView(KanjiWriting);
		writingFrame = (LinearLayout) findViewById(R.id.writing_frame);
		
		curGoal = portion.getCurrentWord().getKanjiDisplay();
		
		// curGoal keeps the uncleaned kanji display, while cWord is used only to collect the
		// kanji.
		String cWord = CommonOps.cleanString(curGoal, false);
		
		if(cWord.length() == 0)
		{
			//If no kanji available, launch kana writing
			launchKnWriting();
		}
		else
		{
			Random rn = new Random();
	
			ArrayList<Character> Kanjis = new ArrayList<Character>();
			//This MAP saves all the Kanjis that are included in the word
			Map<Character, Character> kjMap = new HashMap<Character, Character>();
			
			// The map removes duplicates, so a word that repeats a kanji puts it on the keypad
			// once.
			for(int i = 0; i < cWord.length(); i++)
			{	
				if(StrOps.isKanji(cWord.charAt(i)))
				{				
					kjMap.put(cWord.charAt(i), cWord.charAt(i));
				}
			}
	
			for(Character ch : kjMap.keySet())
			{
				Kanjis.add(ch);
			}
			
			// middleChar is the average code of the word's distinct kanji, and distractors are
			// drawn around it.
			int middleChar = 0;
			
			for(int i = 0; i < Kanjis.size(); i++)
			{
				middleChar += Kanjis.get(i);
			}
			
			if(Kanjis.size() > 0)
			{
				middleChar /= Kanjis.size();
			}
			else
			{
				// With no kanji found, the centre is a random value from hex 4e00 to 4e00 plus
				// 499.
				middleChar = rn.nextInt(500) + Integer.parseInt("4e00", 16);
			}
			
			//At least 10 buttons in total, or 5 for every kanji of the word
			int kjNum = Math.max(10, Kanjis.size() * 5) -  Kanjis.size();
			
			// With 2 kanji, kjNum is max(10, 10) minus 2, so 8 distractors and 10 keys in all;
			// with 3 kanji it is 15 minus 3, so 12 distractors and 15 keys.
			for(int i = 0; i < kjNum; i++)
			{		
				char curChar;
				
				do
				{
					// Each distractor is drawn from middleChar minus 100 to middleChar plus 99,
					// again and again until StrOps accepts it as a kanji that is not already used.
					curChar = (char)(middleChar + rn.nextInt(200) - 100);
				}
				while((kjMap.containsKey(curChar)) || !(StrOps.isKanji(curChar)));
	
				kjMap.put(curChar, curChar);
				Kanjis.add(curChar);
			}
			
			TextView tv = (TextView)shell.findViewById(R.id.kwr_question);
			tv.setClickable(true);
			
			//Set up onCreateContextListener
			registerForContextMenu(tv);
			
			tv.setText(portion.getCurrentWord().getMeaning());
			
			// The answer label is bound here for showAnswer.
			answer = (TextView)shell.findViewById(R.id.kwr_answer);
			tv = (TextView)shell.findViewById(R.id.kwr_fldtype);
			tv.setText(R.string.kanji_);
			
			kl = new KListener();
			kjWrText = (EditText)shell.findViewById(R.id.kj_edit);
			kjWrText.addTextChangedListener(kl);
			
			//As field-type the numbers from the list are used, not user-defined ints
			kjWrText.setTag(R.string.ATTR_EDIT_COMMAND, 1);
			kjWrText.setTag(R.string.ATTR_EDIT_NAME, 1);
			kjWrText.setOnFocusChangeListener
			(
				new View.OnFocusChangeListener() 
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						if(hasFocus)
						{
							setActiveTextField(kjWrText);
						}
					}
				}
			);
			
			// The same listener handles editor actions and key events of the field.
			wtl = new WrTestListener(this);
			kjWrText.setOnEditorActionListener(wtl);
			kjWrText.setOnKeyListener(wtl);
			
			int ks = Kanjis.size();
			
			LinearLayout kjpane = (LinearLayout) KanjiWriting.findViewById(R.id.kwr_keys);
			
			bl = new ButtonListener(this);
			
			int count = 0;
			
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.kanji_row_layout, null, false);
			kjpane.addView(ll);
			
			// Keys fill rows of five slots, with a new row inflated after every fifth key. The
			// totals are always 10 or 5 per kanji, so every row is full.
			for(int i = 0; i < ks; i++)
			{
				if(count == 5)
				{
					ll = (LinearLayout)getLayoutInflater().inflate(R.layout.kanji_row_layout, null, false);
					kjpane.addView(ll);
					count = 0;
				}
				Button b;
				
				switch(++count)
				{
					case 1: b = (Button) ll.findViewById(R.id.kj_1); break;
					case 2: b = (Button) ll.findViewById(R.id.kj_2); break;
					case 3: b = (Button) ll.findViewById(R.id.kj_3); break;
					case 4: b = (Button) ll.findViewById(R.id.kj_4); break;
					default: b = (Button) ll.findViewById(R.id.kj_5); break;
				}
				
				// Each key takes a random remaining character, which is then removed, so the
				// word's kanji land in random positions.
				int nm = rn.nextInt(Kanjis.size());
				b.setText(new String()+String.valueOf(Kanjis.get(nm)));
				
				b.setOnClickListener(bl);
				
				b.setTag("Kanji");
				
				Kanjis.remove(nm);
			}
			
			// The enter button evaluates the field through the same listener as the keyboard's
			// actions.
			ImageButton ib = (ImageButton)findViewById(R.id.enter);
			ib.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						wtl.evaluate(kjWrText);
					}
				}
			);
			// This reference button goes through showReference and its confirmation rules.
			ImageButton ib1 = (ImageButton)findViewById(R.id.reference_button);
			ib1.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						showReference();
					}
				}
			);
			
			// The field gets focus and the soft keyboard is requested.
			setActiveTextField(kjWrText);
			kjWrText.requestFocus();
			
			imm.showSoftInput(kjWrText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	/********************************************************************************************************************************************************/
	public void launchKnWriting()
	{
		// Asks for the kana of the word. Kana words show their kana and ask for the pronunciation,
		// other words show the meaning; curGoal is the kana in both cases.
		currentExercise = "Writing (kana)";
		
		shell.removeAllViews();

		//Remove pron button
		butt.removeAllViews();
		
		LinearLayout KanjiWriting = (LinearLayout)getLayoutInflater().inflate(R.layout.kjwriting_layout, null, false);
		shell.addView(KanjiWriting);
		writingFrame = (LinearLayout) findViewById(R.id.writing_frame);
		
		int type = portion.getCurrentWord().getType();
		
		// Both branches set the goal to the kana.
		switch(type)
		{
			case Word.TYPE_HIRAGANA:
			case Word.TYPE_KATAKANA:
			{
				curGoal = portion.getCurrentWord().getKana();
			}
			break;
			default:
			{
				curGoal = portion.getCurrentWord().getKana();
			}
		}
		
		// The question for kana words is the kana itself.
		TextView tv = (TextView)shell.findViewById(R.id.kwr_question);
		tv.setClickable(true);
		
		//Set up onCreateContextListener
		registerForContextMenu(tv);
		
		// Kana words show their kana as the question; all other types show the meaning.
		switch(type)
		{
			case Word.TYPE_HIRAGANA:
			case Word.TYPE_KATAKANA:
			{
				tv.setText(portion.getCurrentWord().getKana());
			}
			break;
			default:
			{
				tv.setText(portion.getCurrentWord().getMeaning());
			}
		}

		answer = (TextView)shell.findViewById(R.id.kwr_answer);
		tv = (TextView)shell.findViewById(R.id.kwr_fldtype);
		
		// Types other than the three listed keep the label as the layout set it.
		switch(portion.getCurrentWord().getType())
		{
			case Word.TYPE_WORD:
			{
				tv.setText(R.string.kana_);
			}
			break;
			case Word.TYPE_HIRAGANA:
			case Word.TYPE_KATAKANA:
			{
				tv.setText(getResources().getString(R.string.pronunc));
			}
			break;
		}
		
		kjWrText = (EditText)shell.findViewById(R.id.kj_edit);
		
		// Only TYPE_WORD words get KListener on the field.
		if(type == Word.TYPE_WORD)
		{
			kl = new KListener();
			kjWrText.addTextChangedListener(kl);
		}
		
		//As field-type the numbers from the list are used, not user-defined ints
		kjWrText.setTag(R.string.ATTR_EDIT_COMMAND, 2);
		kjWrText.setTag(R.string.ATTR_EDIT_NAME, 2);
		kjWrText.setOnFocusChangeListener
		(
			new View.OnFocusChangeListener() 
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if(hasFocus)
					{
						setActiveTextField(kjWrText);
					}
				}
			}
		);
		
		// The same listener handles editor actions and key events of the field.
		wtl = new WrTestListener(this);
		kjWrText.setOnEditorActionListener(wtl);
		
		kjWrText.setOnKeyListener(wtl);
		
		// The enter button evaluates the single answer field.
		ImageButton ib = (ImageButton) findViewById(R.id.enter);
		
		ib.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					wtl.evaluate(kjWrText);
				}
			}
		);
		ImageButton ib1 = (ImageButton)findViewById(R.id.reference_button);
		ib1.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					showReference();
				}
			}
		);
		
		// The field gets focus and the soft keyboard is requested.
		setActiveTextField(kjWrText);
		kjWrText.requestFocus();
		
		imm.showSoftInput(kjWrText, InputMethodManager.SHOW_IMPLICIT);
	}
	/********************************************************************************************************************************************************/
	//Kanji-Kana writing
	public void launchCbWriting()
	{
		// Combined writing: the meaning is shown and both a kanji field and a kana field are
		// answered, with the same kanji keypad as kanji writing. A word without a kanji display
		// falls back to kana writing.
		currentExercise = "Writing (combined)";
		
		shell.removeAllViews();
		
		//Remove pron button
		butt.removeAllViews();

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout KanjiWriting = (LinearLayout)inflater.inflate(R.layout.cbwriting_layout, null, false);
		shell.addView(KanjiWriting);
		writingFrame = (LinearLayout) findViewById(R.id.writing_frame);
		
		// Only the cleaned kanji display is checked for emptiness and used to collect kanji.
		String cWord = CommonOps.cleanString(portion.getCurrentWord().getKanjiDisplay(), false);
		
		if(cWord.length() == 0)
		{
			//If no kanji available, launch kana writing
			launchKnWriting();
		}
		else
		{
			// The keypad is built exactly as in launchKjWriting: distinct kanji, an average
			// centre, and distractors within 100 of it.
			Random rn = new Random();
	
			Map<Character, Character> kjMap = new HashMap<Character, Character>();
			ArrayList<Character> Kanjis = new ArrayList<Character>();
	
			for(int i = 0; i < cWord.length(); i++)
			{	
				if(StrOps.isKanji(cWord.charAt(i)))
				{				
					kjMap.put(cWord.charAt(i), cWord.charAt(i));
				}
			}
	
			for(Character ch : kjMap.keySet())
			{
				Kanjis.add(ch);
			}
			
			int middleChar = 0;
			
			for(int i = 0; i < Kanjis.size(); i++)
			{
				middleChar += Kanjis.get(i);
			}
			
			if(Kanjis.size() > 0)
			{
				middleChar /= Kanjis.size();
			}
			else
			{
				middleChar = rn.nextInt(500) + Integer.parseInt("4e00", 16);
			}
			
			//At least 10 buttons in total, or 5 for every kanji of the word
			int kjNum = Math.max(10, Kanjis.size() * 5) -  Kanjis.size();
			
			for(int i = 0; i < kjNum; i++)
			{
				char curChar;
				
				//Regulate amount of kanjis not too close or too far from kanjis involved in the word
				do
				{
					curChar = (char)(middleChar + rn.nextInt(200) - 100);
				}
				while((kjMap.containsKey(curChar)) || !(StrOps.isKanji(curChar)));
	
				kjMap.put(curChar, curChar);
				Kanjis.add(curChar);
			}
			
			TextView tv = (TextView)shell.findViewById(R.id.kwr_question);
			tv.setClickable(true);
			
			//Set up onCreateContextListener
			registerForContextMenu(tv);
			
			tv.setText(portion.getCurrentWord().getMeaning());
			
			// The answer label of this layout has the id answer rather than kwr_answer.
			answer = (TextView)shell.findViewById(R.id.answer);
			kjWrText = (EditText)shell.findViewById(R.id.kj_edit);
			//As field-type the numbers from the list are used, not user-defined ints
			kjWrText.setTag(R.string.ATTR_EDIT_COMMAND, 3);
			kjWrText.setTag(R.string.ATTR_EDIT_NAME, 3);
			kjWrText.setOnFocusChangeListener
			(
				new View.OnFocusChangeListener() 
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						if(hasFocus)
						{
							setActiveTextField(kjWrText);
						}
					}
				}
			);
	
			// Both fields carry the same field-type tags, 3.
			knWrText = (EditText)shell.findViewById(R.id.kn_edit);
			knWrText.setTag(R.string.ATTR_EDIT_COMMAND, 3);
			knWrText.setTag(R.string.ATTR_EDIT_NAME, 3);
			knWrText.setOnFocusChangeListener
			(
				new View.OnFocusChangeListener() 
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						if(hasFocus)
						{
							setActiveTextField(knWrText);
						}
					}
				}
			);
			
			// Editor and key actions come from the kana field, while the enter button evaluates
			// the kanji field.
			wtl = new WrTestListener(this);
			knWrText.setOnEditorActionListener(wtl);
			knWrText.setOnKeyListener(wtl);
			
			// One text watcher is shared by both fields.
			kl = new KListener();
			
			//Let's add listeners for both kanji and kana
			kjWrText.addTextChangedListener(kl);
			knWrText.addTextChangedListener(kl);
			
			int ks = Kanjis.size();
			
			LinearLayout kjpane = (LinearLayout) KanjiWriting.findViewById(R.id.kwr_keys);
			
			bl = new ButtonListener(this);
			
			int count = 0;
			
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.kanji_row_layout, null, false);
			kjpane.addView(ll);
			
			for(int i = 0; i < ks; i++)
			{
				if(count == 5)
				{
					ll = (LinearLayout)getLayoutInflater().inflate(R.layout.kanji_row_layout, null, false);
					kjpane.addView(ll);
					count = 0;
				}
				Button b;
				
				switch(++count)
				{
					case 1: b = (Button) ll.findViewById(R.id.kj_1); break;
					case 2: b = (Button) ll.findViewById(R.id.kj_2); break;
					case 3: b = (Button) ll.findViewById(R.id.kj_3); break;
					case 4: b = (Button) ll.findViewById(R.id.kj_4); break;
					default: b = (Button) ll.findViewById(R.id.kj_5); break;
				}
				
				int nm = rn.nextInt(Kanjis.size());
				b.setText(new String()+String.valueOf(Kanjis.get(nm)));
				
				b.setOnClickListener(bl);
				
				b.setTag("Kanji");
				
				Kanjis.remove(nm);
			}
			
			// The enter button passes the kanji field to wtl.evaluate.
			ImageButton ib = (ImageButton)findViewById(R.id.enter);
			ib.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						wtl.evaluate(kjWrText);
					}
				}
			);
			ImageButton ib1 = (ImageButton)findViewById(R.id.reference_button);
			ib1.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						showReference();
					}
				}
			);
			
			setActiveTextField(kjWrText);
			kjWrText.requestFocus();
			
			imm.showSoftInput(kjWrText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	/********************************************************************************************************************************************************/
	public void launchHWriting()
	{
		// Handwriting exercise. The goal is the kana for kana words and the kanji otherwise; an
		// empty goal falls back to kana writing, and a recognizer that is not ready falls back to
		// kanji keyboard writing. Otherwise it adds ten "-" keys to the kanjis row, starts a new
		// recognizer character and puts a new dv into drawing_layout, unregistering the previous
		// dv first.
		currentExercise = "Hand writing";
		
		if(getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		shell.removeAllViews();
					
		//Remove pron button
		butt.removeAllViews();

		LinearLayout KanjiWriting = (LinearLayout)getLayoutInflater().inflate(R.layout.hwriting_layout, null, false);
		shell.addView(KanjiWriting);
		writingFrame = (LinearLayout) findViewById(R.id.writing_frame);
		
		// The type decides both the goal and the question format below.
		int type = portion.getCurrentWord().getType();
		
		// Kana words are written as kana; all other types as kanji.
		switch(type)
		{
			case Word.TYPE_HIRAGANA:
			case Word.TYPE_KATAKANA:
			{
				curGoal = portion.getCurrentWord().getKana();
			}
			break;
			default:
			{
				curGoal = portion.getCurrentWord().getKanji();
			}
		}
		
		if(CommonOps.cleanString(curGoal, false).length() == 0)
		{
			//If no kanji available, launch kana writing
			launchKnWriting();
		}
		else if(InputRecognizer.isReady() == false)
		{
			//change to keyboard mode
			launchKjWriting();
		}
		else
		{
			//Hides kanjis in auto mode
			if(SFiles.getSettings().hwAutoMode)
			{
				((LinearLayout)findViewById(R.id.kanjis)).setVisibility(View.GONE);
			}
			
			
			//Rest of hand recognition setup
			TextView tv = (TextView)shell.findViewById(R.id.kwr_question);
			tv.setClickable(true);
			
			//Set up onCreateContextListener
			registerForContextMenu(tv);
			
			// The question is the meaning, with a script marker for kana words.
			switch(type)
			{
				case Word.TYPE_HIRAGANA:
				{
					tv.setText(portion.getCurrentWord().getMeaning() + " (" + getResources().getString(R.string.hir)+ ")");
				} break;
				case Word.TYPE_KATAKANA:
				{
					tv.setText(portion.getCurrentWord().getMeaning() + " (" + getResources().getString(R.string.kat)+ ")");
				} break;
				default:
				{
					tv.setText(portion.getCurrentWord().getMeaning());
				} break;
			}
			
			// The answer label of this layout has the id answer.
			answer = (TextView)shell.findViewById(R.id.answer);
			
			kjWrText = (EditText)shell.findViewById(R.id.kj_edit);
			
			// Only TYPE_WORD words get the text watcher, as in kana writing.
			if(type == Word.TYPE_WORD)
			{
				kl = new KListener();
				kjWrText.addTextChangedListener(kl);
			}
			
			//As field-type the numbers from the last are used, not user-defined ints
			kjWrText.setTag(R.string.ATTR_EDIT_COMMAND, 1);
			kjWrText.setTag(R.string.ATTR_EDIT_NAME, 1);
			
			kjWrText.setOnFocusChangeListener
			(
				new View.OnFocusChangeListener() 
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						if(hasFocus)
						{
							setActiveTextField(kjWrText);
						}
					}
				}
			);
			
			wtl = new WrTestListener(this);
			kjWrText.setOnEditorActionListener(wtl);
			kjWrText.setOnKeyListener(wtl);
			
			// Keys go into the kanjis row that auto mode hides.
			LinearLayout kjpane = (LinearLayout) KanjiWriting.findViewById(R.id.kanjis);
			
			bl = new ButtonListener(this);
			
			// Buttons start as "-" and take wrap-content width with a minimum of 15 dp, which is
			// 30 px at density 2.0.
			for(int i = 0; i < 10; i++)
			{
				Button b = new Button(this);
					
				b.setBackgroundResource(R.drawable.btn_colored);
				b.setTextColor(Color.BLACK);
				b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
				
				// Adding 0.5 before the int cast rounds the dp value to the nearest pixel.
				b.setMinWidth((int)(15*getResources().getDisplayMetrics().density + 0.5f));
				
				b.setPadding(0, 0, 0, 0);
					
				b.setText("-");
				b.setOnClickListener(bl);
				
				b.setTag("Kanji");
				
				kjpane.addView(b);
				
				// Layout params exist only after addView, so the width is changed after the button
				// has been added.
				android.view.ViewGroup.LayoutParams  lp = b.getLayoutParams();
				
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				
				b.setLayoutParams(lp);
			}
			
			//Start handwriting recornizer
			InputRecognizer.newChar(getApplicationContext());
			
			// A dv kept from an earlier exercise or retained across a configuration change is
			// unregistered before it is replaced; a failure is only logged.
			if(dv != null)
			{
				try
				{
					dv.unregisterReciever();
				}
				catch (Exception e)
				{
					Log.e("Exercises", "Receiver not registered...");
				}
			}
			
			// A new dv is created for every handwriting exercise.
			dv = new DrawingView(this, false);
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.drawing_layout);
	        ll.addView(dv);
	        // dv fills the drawing layout in both directions.
	        dv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
	        dv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			
			ImageButton ib = (ImageButton)findViewById(R.id.back_button);
			ib.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// The back and clear buttons check dv for null because onDestroy sets it
						// to null.
						if(dv != null)
						{
							dv.stepBack();
						}
					}
				}
			);
			
			ImageButton ib1 = (ImageButton)findViewById(R.id.clear_button);
			ib1.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						if(dv != null)
						{
							dv.clearView();
						}
					}
				}
			);
			
			ImageButton ib2 = (ImageButton)findViewById(R.id.enter);
			ib2.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						wtl.evaluate(kjWrText);
					}
				}
			);
			
			
			ImageButton ib3 = (ImageButton)findViewById(R.id.reference_button);
			ib3.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{	
						//clear drawing view
						dv.clearView();
						
						// Unlike showReference, this button opens the reference for curGoal at
						// once, with no confirmation and no change to points.
						StringBuilder sb = new StringBuilder();
						
						String str = CommonOps.cleanString(curGoal, false);
						
						for(int i = 0; i < str.length(); i++)
						{
							char ch = str.charAt(i);
							
							if((StrOps.isKanji(ch)) || StrOps.isKana(ch))
							{
								sb.append(ch);
							}
						}
						
						Intent intent = new Intent(getApplicationContext(), Reference.class);
						
						intent.putExtra("chars", sb.toString());
			            
			            startActivity(intent);
					}
				}
			);
			
			setActiveTextField(kjWrText);
			kjWrText.requestFocus();
			
			// Drawing replaces typing here, so the soft keyboard is kept hidden.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}
	/********************************************************************************************************************************************************/
	//Listener for Mosaic
	class MosListener implements View.OnClickListener
	{
		/**
		 * Handles a tap on any mosaic button. Buttons numbered below MPortion.size() are
		 * left-column words and set kj, and the others are meanings and set mn; tapping a selected
		 * button deselects it. When kj equals mn, both buttons of that row are hidden, the word
		 * gets points and wleft drops. When both are set but differ, points are subtracted and
		 * both columns are deselected.
		 */
		@Override
		public void onClick(View v)
		{
			ContButton but = (ContButton) v;
			
			// curButton is kept only for an unpressed left button, so showReference has a word to
			// open.
			if((Boolean)but.getTag(R.string.ATTR_PRESSED) || ((Integer)v.getTag(R.string.ATTR_BUTTON_NUMBER)) >= MPortion.size())
			{
				curButton = null;
			}
			else
			{
				curButton = but;
			}
			
			int type = MPortion.get(((Integer)v.getTag(R.string.ATTR_PORT_ORDER))).getType();
			
			Word curWord = MPortion.get(((Integer)v.getTag(R.string.ATTR_PORT_ORDER)));
			
			// A word that MPortion.added reports is ignored before any selection changes.
			if(MPortion.added(curWord))
			{
				return;
			}
			
			// An unpressed button becomes the selection for its column.
			if(!(Boolean)v.getTag(R.string.ATTR_PRESSED))
			{
				if(((Integer)v.getTag(R.string.ATTR_BUTTON_NUMBER)) < MPortion.size())
				{
					// A left TYPE_WORD word is spoken on selection unless a meaning is currently
					// selected.
					if((!mng && (type == Word.TYPE_WORD)))
					{
						CommonOps.speak(getApplicationContext(), MPortion.get(((Integer)v.getTag(R.string.ATTR_PORT_ORDER))));
					}
					
					// Selecting a left button clears every other left selection, so at most one
					// button per column is pressed.
					for(int i = 0; i < MPortion.size(); i++)
					{
						Button b = (Button)MosBut[i].findViewById(R.id.mos_left);
						b.setTag(R.string.ATTR_PRESSED, false);
						b.setBackgroundResource(R.drawable.btn_colored);
					}
				
					// kj takes the row tag of the chosen left button, and mng is reset because a
					// word is now the last selection.
					kj = ((Integer)v.getTag(R.string.ATTR_LIST_ORDER));
					mng = false;
				}
				else
				{
					// Selecting a right button clears every other right selection in the same way.
					for(int i = 0; i < MPortion.size(); i++)
					{
						Button b = (Button)MosBut[i].findViewById(R.id.mos_right);
						b.setTag(R.string.ATTR_PRESSED, false);
						b.setBackgroundResource(R.drawable.btn_colored);
					}
					mn = ((Integer)v.getTag(R.string.ATTR_LIST_ORDER));
					mng = true;
				}
				
				v.setTag(R.string.ATTR_PRESSED, true);
				v.setBackgroundResource(R.drawable.btn_colored_pressed);
			}
			else//If button was already selected
			{
				// Deselecting puts the column's empty value back: -1 for the left column, -2 for
				// the right.
				v.setTag(R.string.ATTR_PRESSED, false);
				v.setBackgroundResource(R.drawable.btn_colored);
				
				if(((Integer)v.getTag(R.string.ATTR_BUTTON_NUMBER)) < MPortion.size())
				{
					kj = -1;
				}
				else
				{
					mn = -2;
				}
				
				mng = false;
			}
			
			// A match compares rows: a word's left button and the right button with its meaning
			// share the same list-order tag.
			if(kj == mn)
			{	
				//Add points
				MPortion.addPoints(getApplicationContext(), curWord);
				
				// Both buttons whose row equals kj are hidden; their positions in the grid differ
				// because the columns were shuffled independently.
				for(int i = 0; i < MPortion.size(); i++)
				{
					Button b = (Button)MosBut[i].findViewById(R.id.mos_left);
					
					if(((Integer)b.getTag(R.string.ATTR_LIST_ORDER)) == kj)
					{
						b.setVisibility(View.INVISIBLE);
					}
					
					b = (Button)MosBut[i].findViewById(R.id.mos_right);
					
					if(((Integer)b.getTag(R.string.ATTR_LIST_ORDER)) == kj)
					{
						b.setVisibility(View.INVISIBLE);
					}
				}
				
				kj = -1;
				mn = -2;
				mng = false;
				curButton = null;
				
				// One pair fewer is left; at zero the mosaic ends.
				wleft -= 1;

				// A finished mosaic drops its rows and cache, lets the portion check its points
				// and moves on.
				if(wleft == 0)
				{
					MPortion = null;
					MosBut = null;
					
					//Delete MPortion cache file
					SFiles.deleteFileCache(getApplicationContext(), "MPortion");					
					
					portion.checkPoints(getApplicationContext());
					
					launchExercise(false);
				}
			}
			//If both kanji and meaning exist, but not mach
			else if((kj != -1) && (mn != -2))
			{
				//reduce points, unselect both, set selectedkanji and selected meaning to -1
				for(int i = 0; i < MPortion.size(); i++)
				{
					// Words are found through the left column, whose row tags cover every word
					// once.
					Button b = (Button)MosBut[i].findViewById(R.id.mos_left);
					
					curWord = MPortion.get(((Integer)b.getTag(R.string.ATTR_PORT_ORDER)));
					
					if((((Integer)b.getTag(R.string.ATTR_LIST_ORDER)) == kj) || (((Integer)b.getTag(R.string.ATTR_LIST_ORDER)) == mn))
					{
						// Points are subtracted from both words involved: the one whose row is kj
						// and the one whose row is mn.
						MPortion.substractPoints(getApplicationContext(), curWord);
					}
				}
				
				//Actually deselect both
				for(int i = 0; i < MPortion.size(); i++)
				{
					Button b = (Button)MosBut[i].findViewById(R.id.mos_left);
					b.setTag(R.string.ATTR_PRESSED, false);
					b.setBackgroundResource(R.drawable.btn_colored);
				}
				
				for(int i = 0; i < MPortion.size(); i++)
				{
					Button b = (Button)MosBut[i].findViewById(R.id.mos_right);
					b.setTag(R.string.ATTR_PRESSED, false);
					b.setBackgroundResource(R.drawable.btn_colored);
				}
				
				// Both selections return to their empty values after a mismatch.
				kj = -1;
				mn = -2;
				mng = false;
				curButton = null;
			}
		}
	}
	
	
	
}
