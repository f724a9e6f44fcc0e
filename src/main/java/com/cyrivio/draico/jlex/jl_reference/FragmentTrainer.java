/*
 * Hosts a handwriting practice pane for the current character. On view creation it starts a fresh
 * recognizer character sized to the canvas, builds a new DrawingView, stores it on the activity as
 * dv, and wires the back, clear and play buttons to it. Pause and resume suspend and restart the
 * view's dt, and onDestroy unregisters the view's receiver, clears the activity's reference and
 * shuts the recognizer down.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrivio.draico.jlex.R;

public class FragmentTrainer extends Fragment {
    private static String TAG = "FragmentTrainer";
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input_trainer_layout,null);

        // The character is sized from CommonOps.getCanvasSide; the call does nothing until a model
        // path has made the recognizer ready.
        InputRecognizer.newChar(getContext());

        LinearLayout ll = (LinearLayout)v.findViewById(R.id.drawing_pane);
        ((Reference) getActivity()).dv = new DrawingView(getActivity(), true);
        final DrawingView dv = ((Reference)getActivity()).dv;
        
        ImageButton backButton = (ImageButton)v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.stepBack();
            }
        });

        ImageButton clearButton = (ImageButton)v.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.clearView();
            }
        });

        ImageButton playButton = (ImageButton)v.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.animateChar(((Reference)getActivity()).curChar);
            }
        });

        ll.addView(dv);
        return v;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "On pause has been called!");
        DrawingView dv = ((Reference)getActivity()).dv;
        // Only a running dt is paused, and any exception from setPause is logged so the lifecycle
        // call still reaches super.onPause.
        if(dv!=null && dv.dt!=null && dv.dt.isRunning()) {
            try {
                dv.dt.setPause(true);
            }
            catch(Exception exc){
                Log.e(TAG, Log.getStackTraceString(exc));
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawingView dv = ((Reference)getActivity()).dv;
        // Resumes only a dt that reports being paused.
        if(dv!=null && dv.dt!=null)
            if(dv.dt.isPaused()){
                try {
                    dv.dt.setPause(false);
                }
                catch(Exception exc){
                    Log.e(TAG, Log.getStackTraceString(exc));
                }
            }
        
    }

    @Override
    public void onDestroy(){
        // Takes the view's own monitor, unregisters its receiver and drops the activity's
        // reference, so the next onCreateView installs a new view.
        if(((Reference)getActivity()).dv!=null)
            synchronized(((Reference)getActivity()).dv){
                if(((Reference)getActivity()).dv!=null){
                    ((Reference)getActivity()).dv.unregisterReciever();
                    ((Reference)getActivity()).dv = null;
                }
            }

        // Frees the native recognizer and clears its result; this is a no-op when no model was
        // loaded.
        InputRecognizer.finishRecornizer();

        super.onDestroy();
    }
}
