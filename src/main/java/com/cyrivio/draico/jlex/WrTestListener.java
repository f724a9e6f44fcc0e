/*
 * Checks answers in the writing exercises of Exercises. Enter or the IME Done action calls
 * evaluate, which first shows the frame as pressed. After 100 ms, back on the UI thread, it
 * normalises the input and goal with cleanString and getVariants and compares them with getMatch.
 * It then awards points and moves to the next exercise, warns that kanji are expected, or reveals
 * the answer and subtracts points. checkAnswer runs the same comparisons synchronously without
 * changing the UI. activeTextField must be set before evaluate runs.
 */
package com.cyrivio.draico.jlex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WrTestListener implements TextView.OnEditorActionListener, View.OnKeyListener {

    /**
     * Field whose text is graded; the combined kanji-plus-kana path points it at each field in
     * turn and leaves it on the kana field.
     */
    private EditText activeTextField;
    private Exercises mActivity;


    //--------------------------------------------------------------------------------------------
    //  setActiveTextField
    //--------------------------------------------------------------------------------------------

    public void setActiveTextField( EditText v ) {
        activeTextField = v;
    }

    //--------------------------------------------------------------------------------------------
    //  WrTestListener
    //--------------------------------------------------------------------------------------------

    WrTestListener( Exercises act ) {
        mActivity = act;
    }

    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {

        // True is returned for every action, so non-Done actions are consumed as well.
        if ( actionId == EditorInfo.IME_ACTION_DONE ) {
            evaluate( v );
        }
        return true;
    }


    @Override
    public boolean onKey( View v, int keyCode, KeyEvent event ) {

        if ( event != null && event.getAction() == KeyEvent.ACTION_DOWN ) {

            if ( keyCode == KeyEvent.KEYCODE_ENTER ) {

                evaluate( v );
            }

            if ( mActivity.knWrText != null && v.equals( mActivity.knWrText ) ) {

                // Backspace at the start of the kana field moves focus back to the kanji field
                if ( keyCode == KeyEvent.KEYCODE_DEL ) {

                    if ( mActivity.knWrText.getSelectionStart() == 0 )
                        mActivity.kjWrText.requestFocus();

                }

            }

        }

        // Returning false lets the key reach the field, so the deletion or newline is still
        // applied.
        return false;
    }

    /**
     * Strips every separator character, so "ta be-ru." becomes "taberu"; an empty input is
     * returned unchanged.
     */
    private static String cleanString( String input ) {

        if ( input.length() != 0 ) {
            char[] separators = new char[]{ '\r', '\n', '\t', '\u301c', '~', '-', '\u3001', '\u3002', '.', ',', ' ', '\u2026' };

            for ( char sep : separators ) {

                while ( input.contains( "" + sep ) )
                    input = input.replace( "" + sep, "" );
            }
        }

        return input;
    }

    /**
     * Splits on ';' and on ASCII and full-width parentheses, then cleans each part and drops empty
     * ones. For example, "go; walk (on foot)" yields "go", "walk" and "onfoot".
     */
    public static ArrayList<String> getVariants( String input ) {

        ArrayList<String> goal = new ArrayList<>();

        String[] variants = input.split( ";|\\(|\\)|\uff08|\uff09" );

        for ( String p : variants ) {

            p = cleanString( p );
            if ( p.length() > 0 ) {

                // A part with the katakana middle dot yields three variants: the part itself, the
                // part with every dot removed, and the text before the first dot. For example,
                // "a・b" gives "a・b", "ab" and "a"; cleanString does not remove this dot.
                if ( p.contains( "\u30fb" ) ) {

                    goal.add( p );

                    String var = p.substring( 0, p.indexOf( "\u30fb" ) );

                    while ( p.contains( "\u30fb" ) )
                        p = p.replaceAll( "\u30fb", "" );


                    if ( p.length() > 0 )
                        goal.add( p );

                    if ( var.length() > 0 )
                        goal.add( var );

                } else
                    goal.add( p );

            }
        }

        return goal;
    }

    /**
     * Does nothing if the portion already counted this word. Otherwise it scores the word, tears
     * down any drawing view and the recognizer, and 10 ms later clears writingFrame and launches
     * the next exercise. Clearing writingFrame makes evaluate a no-op until a new frame is set.
     */
    private void addPoints() {

        if ( !mActivity.portion.isAdded() ) {
            mActivity.portion.addPoints( mActivity );

            if ( mActivity.dv != null ) {
                mActivity.dv.setBackgroundColor( Color.WHITE );
                mActivity.dv.unregisterReciever();
                mActivity.dv = null;

                InputRecognizer.finishRecornizer();

            }

            Timer t = new Timer();
            t.schedule( new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread( new Runnable() {

                        public void run() {
                            mActivity.writingFrame = null;
                            mActivity.portion.checkPoints( mActivity );
                            mActivity.launchExercise( false );
                        }
                    } );
                    // Cancelling after the single run frees the timer thread.
                    t.cancel();
                }
            }, 10 );

        }
    }

    /**
     * Leaves points unchanged; it clears the field and asks for kanji so the user can try again.
     */
    private void showKanaWarning() {

        LinearLayout back = mActivity.writingFrame;
        TextView answer = mActivity.answer;

        answer.setText( R.string.enter_kanji_please );
        answer.setVisibility( View.VISIBLE );

        activeTextField.setText( "", TextView.BufferType.EDITABLE );

        back.setBackgroundResource( R.drawable.glass_normal );

        // Converts 20 dp to pixels with rounding; at density 1.5 this is 20*1.5+0.5=30.5,
        // truncated to 30.
        int sidePadding = ( int ) ( 20 * back.getResources().getDisplayMetrics().density + 0.5f );

        back.setPadding( sidePadding, sidePadding, sidePadding, sidePadding );


        // The drawing surface is repainted from its stored bitmap after the frame change; this
        // assumes dv is set whenever the drawing layout is present.
        if ( mActivity.findViewById( R.id.drawing_layout ) != null ) {
            Canvas canvas = mActivity.dv.getHolder().lockCanvas();
            canvas.drawBitmap( mActivity.dv.mBitmap, 0, 0, mActivity.dv.bitmapPaint );
            mActivity.dv.getHolder().unlockCanvasAndPost( canvas );

        }
    }

    /**
     * Reveals the correct answer, shows the reference button if present, subtracts points and
     * resets the frame.
     */
    private void subtractPoints() {

        Portion portion = mActivity.portion;

        int type = portion.getCurrentWord().getType();

        ImageButton ib = ( ImageButton ) mActivity.findViewById( R.id.reference_button );
        if ( ib != null )
            ib.setVisibility( View.VISIBLE );

        TextView answer = mActivity.answer;

        switch ( type ) {

            // Kana items show their meaning. When a reference button exists, control falls through
            // into default, which replaces that text with the kanji/kana answer.
            case Word.TYPE_HIRAGANA:
            case Word.TYPE_KATAKANA:
                answer.setText( portion.getCurrentWord().getMeaning() );

                if ( ib == null )
                    break;

            default:

                String kanji = portion.getCurrentWord().getKanjiDisplay();

                // The SIMPLE tag holds the kanji alone and the COMBINED tag holds "kanji : kana";
                // a word with no displayed kanji stores its kana in both.
                if ( kanji.length() != 0 ) {

                    answer.setTag( R.string.ATTR_OPT_SIMPLE, kanji );

                    kanji += " : ";
                    kanji += portion.getCurrentWord().getKana();

                    answer.setTag( R.string.ATTR_OPT_COMBINED, kanji );

                } else {
                    kanji = portion.getCurrentWord().getKana();
                    answer.setTag( R.string.ATTR_OPT_SIMPLE, kanji );
                    answer.setTag( R.string.ATTR_OPT_COMBINED, kanji );
                }

                answer.setText( ( String ) answer.getTag( R.string.ATTR_OPT_COMBINED ) );

        }

        LinearLayout back = mActivity.writingFrame;
        answer.setVisibility( View.VISIBLE );

        mActivity.portion.subtractPoints( mActivity );

        back.setBackgroundResource( R.drawable.glass_normal );

        int sidePadding = ( int ) ( 20 * back.getResources().getDisplayMetrics().density + 0.5f );

        back.setPadding( sidePadding, sidePadding, sidePadding, sidePadding );


        if ( mActivity.findViewById( R.id.drawing_layout ) != null ) {
            Canvas canvas = mActivity.dv.getHolder().lockCanvas();
            canvas.drawBitmap( mActivity.dv.mBitmap, 0, 0, mActivity.dv.bitmapPaint );
            mActivity.dv.getHolder().unlockCanvasAndPost( canvas );

        }

    }

    /**
     * True when any input string equals any goal string; an empty input or goal list always gives
     * false.
     */
    private static boolean getMatch( ArrayList<String> goal, ArrayList<String> input ) {

        if ( input.size() != 0 || goal.size() == 0 ) {

            for ( int i = 0; i < input.size(); i++ ) {

                for ( int j = 0; j < goal.size(); j++ ) {

                    if ( input.get( i ).equals( goal.get( j ) ) )
                        return true;
                }
            }

        }

        return false;
    }


    /**
     * Does nothing while writingFrame is null, for example after addPoints has cleared it.
     */
    public void evaluate( final View v ) {

        if ( mActivity.writingFrame != null ) {

            mActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {

                    LinearLayout back = mActivity.writingFrame;
                    back.setBackgroundResource( R.drawable.glass_pressed );

                    int sidePadding = ( int ) ( 20 * back.getResources().getDisplayMetrics().density + 0.5f );

                    back.setPadding( sidePadding, sidePadding, sidePadding, sidePadding );

                    if ( mActivity.findViewById( R.id.drawing_layout ) != null ) {
                        Canvas canvas = mActivity.dv.getHolder().lockCanvas();
                        canvas.drawBitmap( mActivity.dv.mBitmap, 0, 0, mActivity.dv.bitmapPaint );
                        mActivity.dv.getHolder().unlockCanvasAndPost( canvas );
                    }

                }
            } );

            // The 100 ms delay lets the pressed frame appear before the result replaces it.
            Timer t = new Timer();
            t.schedule( new TimerTask() {
                @Override
                public void run() {

                    mActivity.runOnUiThread( new Runnable() {

                        @Override
                        public void run() {

                            String goal = Exercises.curGoal;
                            Portion portion = mActivity.portion;
                            int type = portion.getCurrentWord().getType();

                            // Command 3 selects the combined check of the kanji field and then the
                            // kana field. The reference comparison works for small autoboxed
                            // Integers because they are cached.
                            if ( v.getTag( R.string.ATTR_EDIT_COMMAND ) != Integer.valueOf( 3 ) ) {

                                ArrayList<String> input;

                                // Words are compared as variants. Hiragana and katakana input is
                                // first converted from romaji, and a null conversion leaves the
                                // input empty, so the answer fails. Any other type returns without
                                // grading.
                                if ( !mActivity.currentExercise.equals( "Hand writing" ) ) {
                                    switch ( type ) {
                                        case Word.TYPE_WORD:
                                            input = getVariants( cleanString( activeTextField.getText().toString() ) );
                                            break;
                                        case Word.TYPE_HIRAGANA:
                                            input = new ArrayList<>();
                                            String inp = cleanString( activeTextField.getText().toString() );
                                            inp = RomajiToKanaConverter.convertToHiragana( inp );
                                            if ( inp != null )
                                                input.add( inp );
                                            break;
                                        case Word.TYPE_KATAKANA:
                                            input = new ArrayList<>();
                                            inp = cleanString( activeTextField.getText().toString() );
                                            inp = RomajiToKanaConverter.convertToKatakana( inp );
                                            if ( inp != null )
                                                input.add( inp );
                                            break;
                                        default:
                                            return;
                                    }
                                } else
                                    input = getVariants( cleanString( activeTextField.getText().toString() ) );

                                ArrayList<String> goals = getVariants( cleanString( goal ) );

                                if ( getMatch( goals, input ) ) {
                                    addPoints();
                                } else {
                                    // A plain word answered with its kana reading gets a warning
                                    // instead of a penalty.
                                    if ( type == Word.TYPE_WORD && getMatch( getVariants( cleanString( portion.getCurrentWord().getKana() ) ), input ) ) {
                                        showKanaWarning();
                                    } else
                                        subtractPoints();
                                }

                            } else {

                                // The kanji field is checked against the word's kanji, then the
                                // kana field against its kana; failing either step subtracts
                                // points.
                                activeTextField = mActivity.kjWrText;

                                ArrayList<String> input = getVariants( cleanString( activeTextField.getText().toString() ) );
                                ArrayList<String> goals = getVariants( cleanString( portion.getCurrentWord().getKanji() ) );

                                if ( getMatch( goals, input ) ) {

                                    activeTextField = mActivity.knWrText;
                                    goal = portion.getCurrentWord().getKana();

                                    input = getVariants( cleanString( activeTextField.getText().toString() ) );

                                    if ( getMatch( getVariants( cleanString( goal ) ), input ) )
                                        addPoints();
                                    else
                                        subtractPoints();
                                } else {

                                    subtractPoints();
                                }
                            }
                        }
                    } );
                    t.cancel();
                }
            }, 100 );

        }
    }

    /**
     * Uses the same matching as evaluate but only reports the result. Combined writing sets
     * secondInput and falls through into the shared case; any exercise not listed counts as wrong.
     */
    public boolean checkAnswer() {

        boolean correct = true;
        String secondInput = null;

        switch ( mActivity.currentExercise ) {

            case "Writing (combined)":
                secondInput = mActivity.knWrText.getText().toString();
            case "Writing (kanji)":
            case "Writing (kana)":
            case "Hand writing":

                String firstInput = mActivity.kjWrText.getText().toString();
                String goal = Exercises.curGoal;
                Portion portion = mActivity.portion;

                ArrayList<String> input, goals;

                if ( secondInput == null ) {

                    input = getVariants( cleanString( firstInput ) );
                    goals = getVariants( cleanString( goal ) );

                    if ( !getMatch( goals, input ) )
                        correct = false;

                } else {

                    // Combined writing: kanji must match first, then kana
                    input = getVariants( cleanString( firstInput ) );
                    goals = getVariants( cleanString( portion.getCurrentWord().getKanji() ) );

                    if ( getMatch( goals, input ) ) {

                        goal = portion.getCurrentWord().getKana();
                        input = getVariants( cleanString( secondInput ) );

                        // Breaking here keeps correct true; any kanji or kana mismatch reaches the
                        // line that sets it false.
                        if ( getMatch( getVariants( cleanString( goal ) ), input ) )
                            break;
                    }

                    correct = false;
                }
                break;

            default:
                correct = false;
                break;
        }
        return correct;
    }
}
