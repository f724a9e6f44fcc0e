/*
 * Copies a named set of raw spreadsheet resources into the lists directory on a background thread.
 * Unless replace is set, it asks the user through an AlertDialog whether to overwrite each file
 * that already exists. The worker blocks by polling the volatile wait flag, and the dialog's
 * buttons and cancel handler clear that flag after setting answer. Holding the class lock makes
 * concurrent unpack calls run one after another. Newly written files are uploaded to Dropbox when
 * a client exists. SystemSettings.unpacking is true from the start of the call until the worker
 * finishes.
 */
package com.cyrivio.draico.jlex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.db_v2.DBClientFactory;
import com.cyrivio.draico.db_v2.mDbxFile;
import com.cyrivio.draico.db_v2.mDbxFileSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Unpacker {


    private static final String TAG = "Unpacker";
    /**
     * Shared between the worker thread and the dialog callbacks on the UI thread. Only one prompt
     * is open at a time, because the worker blocks until wait is cleared and one worker runs at a
     * time.
     */
    private static volatile boolean answer = false;
    /**
     * Set to true before each prompt and cleared only by a dialog callback; while it is true the
     * worker keeps sleeping.
     */
    private static volatile boolean wait = false;

    /**
     * Opens the list-selection dialog whose buttons call unpack with a set title.
     */
    public static void showUnpackDialog( Context cnt ) {

        UnpackDialog dialog = new UnpackDialog( cnt );
        dialog.setTitle( R.string.unpacking );
        dialog.show();

    }

    /**
     * The title picks a fixed file list; any other title returns before a thread starts, leaving
     * SystemSettings.unpacking untouched. With replace true, every file is written without
     * prompting, even if it exists.
     */
    public static void unpack( final Context context, final String title, final boolean replace ) {

        ArrayList<String> files;

        switch ( title ) {
            case "Kana":
                // Each file name must match a raw resource once its extension is dropped, because
                // that is how the resource is looked up below.
                files = new ArrayList<>( Arrays.asList( "hiragana_eng.xlsx", "katakana_eng.xlsx" ) );
                break;
            case "N5":
                files = new ArrayList<>( Arrays.asList( "n5_home_body.xlsx", "n5_travelling_studying_formulas.xlsx", "n5_time_numbers.xlsx",
                        "n5_adjectives.xlsx", "n5_verbs.xlsx", "n5_borrowings.xlsx", "n5_pron_adv_interj_prep_cnt.xlsx" ) );
                break;
            case "N4":
                files = new ArrayList<>( Arrays.asList( "n4_nouns_1.xlsx", "n4_nouns_2.xlsx", "n4_verbs.xlsx",
                        "n4_adjectives_adverbs_misc.xlsx", "n4_borrowings.xlsx" ) );
                break;
            case "N3":
                files = new ArrayList<>( Arrays.asList( "n3_part_1.xlsx", "n3_part_2.xlsx", "n3_part_3.xlsx", "n3_borrowings.xlsx" ) );
                break;
            default:
                return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder( context );

        // The button labelled yes is registered as the negative button, and it is the one that
        // sets answer to true; the no button and cancel both leave answer false.
        builder.setNegativeButton( R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                answer = true;
                wait = false;
            }
        } );
        builder.setPositiveButton( R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                answer = false;
                wait = false;
            }
        } );
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                answer = false;
                wait = false;

            }
        } );


        // One builder is shared by all files; each prompt only replaces its message and shows a
        // new dialog.
        Thread thread = new Thread( new Runnable() {
            public void run() {

                // Serialises workers on the class lock so two unpack calls cannot share the answer
                // and wait flags at once.
                synchronized ( Unpacker.class ) {
                for ( final String fName : files ) {
                    // Raised before the prompt is posted, so the polling loop cannot pass before
                    // the user has answered.
                    if ( !replace )
                        wait = true;
                    final String name = fName;

                    File file = new File( CommonValues.BASE_LISTS + fName );

                    if ( file.exists() && !replace ) {

                        // Ask on the UI thread whether to overwrite and wait for the answer
                        Handler refresh = new Handler( Looper.getMainLooper() );
                        refresh.post( new Runnable() {
                            @Override
                            public void run() {
                                builder.setMessage( name + context.getResources().getString( R.string.already_exists ) );
                                builder.show();
                            }
                        } );

                        // Polls every 100 ms; an interrupt is only logged, and the loop keeps
                        // waiting until a dialog callback clears wait.
                        while ( wait ) {
                            try {
                                Thread.sleep( 100 );
                            } catch ( InterruptedException e ) {
                                Log.e( TAG, Log.getStackTraceString( e ) );
                            }
                        }

                    }

                    // Writes when the file is missing, the user chose yes, or replace is set.
                    // answer is reset at once so a yes for one file is not reused for the next.
                    // For example, an existing file plus yes gives answer true, so the file is
                    // written and answer goes back to false.
                    if ( !file.exists() || answer || replace ) {
                        answer = false;
                        try {

                            // For example, "n5_verbs.xlsx" becomes the raw resource name
                            // "n5_verbs"; a name without a dot would make substring throw, which
                            // is caught below.
                            String RawName = fName.substring( 0, fName.lastIndexOf( "." ) );
                            int imageResource = context.getResources().getIdentifier( RawName, "raw",
                                    context.getPackageName() );

                            InputStream inputStream = context.getResources().openRawResource( imageResource );
                            BufferedInputStream bis = new BufferedInputStream( inputStream );
                            // The buffer is sized from available() and filled by a single read, so
                            // the whole resource is expected to arrive in one call.
                            byte[] buf = new byte[inputStream.available()];
                            bis.read( buf );

                            inputStream.close();
                            bis.close();


                            // FileOutputStream truncates an existing file, so an accepted
                            // overwrite fully replaces the old contents.
                            FileOutputStream fos = new FileOutputStream( file );
                            fos.write( buf );
                            fos.flush();
                            fos.close();

                            // Uploads only when a client exists and the file is not already known
                            // by its Dropbox path.
                            if ( DBClientFactory.getClient( context ) != null && !mDbxFileSystem.contains( mDbxFile.convertToDBPath( file.getPath() ) ) ) {

                                mDbxFile dfile = mDbxFile.upload( context, file.getPath() );

                                if ( dfile != null ) {
                                    dfile.addDbxListener( mDbxFileSystem.getMainDbListener( context ) );
                                }
                            }

                        } catch ( Exception e ) {
                            // Any failure for one file is logged and the loop moves on to the next
                            // file.
                            Log.e( "TAG", Log.getStackTraceString( e ) );
                        }


                    }
                }

                // Cleared inside the lock after the last file, so the flag stays true until this
                // worker has finished all files.
                SystemSettings.unpacking = false;
                }


            }
        } );

        // Set before the thread starts so that it is already true when unpack returns.
        SystemSettings.unpacking = true;
        thread.start();

    }


}
