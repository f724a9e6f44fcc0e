/*
 * Shows a dialog with buttons for unpacking bundled word lists and for generating kanji filter
 * sets. The Kana, N5, N4 and N3 buttons call Unpacker.unpack without replace, so the user is asked
 * before existing files are overwritten. The filter buttons pass their own tag to
 * ListsMetadata.generateKanjiFilters. Closing the dialog with the close button or cancelling it
 * clears ListEditorFragment.unpacking. If the "do not show" box is checked, it also stores false
 * under "unpack" in the app's private settings.
 */
package com.cyrivio.draico.jlex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyrivio.draico.metadata.ListsMetadata;

public class UnpackDialog extends Dialog {


    /**
     * Kept because the click listeners need it for unpacking, filter generation and preferences.
     */
    private Context context;

    UnpackDialog( Context cnt ) {
        super( cnt );

        context = cnt;

    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        // Declared final so the close and cancel callbacks can capture it; the preferences file
        // name comes from a string resource.
        final SharedPreferences prefs = context.getSharedPreferences( context.getResources().getString( R.string.JLEX_SETTINGS ),
                Context.MODE_PRIVATE );

        setContentView( R.layout.unpack_dialog_layout );

        Button jlptButton = ( Button ) findViewById( R.id.kana );
        jlptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {

                // Passing false makes Unpacker prompt for each list file that already exists
                // instead of overwriting it.
                Unpacker.unpack( context, "Kana", false );
            }
        } );

        jlptButton = ( Button ) findViewById( R.id.n5 );
        jlptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Unpacker.unpack( context, "N5", false );

            }
        } );
        jlptButton = ( Button ) findViewById( R.id.n4 );
        jlptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Unpacker.unpack( context, "N4", false );

            }
        } );
        jlptButton = ( Button ) findViewById( R.id.n3 );
        jlptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Unpacker.unpack( context, "N3", false );

            }
        } );

        // The button's tag names the kanji filter set to generate
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                String type = ( String ) v.getTag();
                ListsMetadata.generateKanjiFilters( context, type, true );

            }
        };


        // All four filter buttons share one listener, so each button must carry a String tag in
        // the layout; a missing tag would pass null as the type.
        jlptButton = ( Button ) findViewById( R.id.jlpt );
        jlptButton.setOnClickListener( listener );

        jlptButton = ( Button ) findViewById( R.id.mnn );
        jlptButton.setOnClickListener( listener );

        jlptButton = ( Button ) findViewById( R.id.gnk );
        jlptButton.setOnClickListener( listener );

        jlptButton = ( Button ) findViewById( R.id.bkb );
        jlptButton.setOnClickListener( listener );


        jlptButton = ( Button ) findViewById( R.id.close );
        final CheckBox doNotShowCheck = ( CheckBox ) findViewById( R.id.do_not_show );

        jlptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // commit writes synchronously, so the setting is stored before the dialog goes
                // away.
                if ( doNotShowCheck.isChecked() )
                    prefs.edit().putBoolean( "unpack", false ).commit();

                ListEditorFragment.unpacking = false;
                dismiss();
            }
        } );

        // Back-button or outside-tap dismissal goes through onCancel rather than the close button,
        // so the same preference and flag handling is repeated here; the dialog dismisses itself
        // on cancel.
        setOnCancelListener( new OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {

                if ( doNotShowCheck.isChecked() )
                    prefs.edit().putBoolean( "unpack", false ).commit();

                ListEditorFragment.unpacking = false;

            }
        } );


    }
}
