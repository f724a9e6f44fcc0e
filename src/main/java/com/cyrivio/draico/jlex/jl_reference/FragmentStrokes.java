/*
 * Builds a grid of tiles, one for each stroke of the reference activity's current character, each
 * showing the bitmap that SVGChar.getStrokeBitmap draws for that stroke index.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrivio.draico.jlex.R;

public class FragmentStrokes extends Fragment {
    private static String TAG = "FragmentStrokes";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_strokes_layout, null);
        float scale = getResources().getDisplayMetrics().density;

        FlowLayout flow = (FlowLayout)v.findViewById(R.id.strokes_pane);
        // Clears any children the inflated layout already holds, so the pane holds exactly one
        // tile per stroke.
        flow.removeAllViews();

        SVGChar ch = ((Reference) getActivity()).curChar;
        for(int i=0; i<ch.getStrokes().size();i++) {
            ImageView strokeView = new ImageView(getActivity().getApplicationContext());
            // Each tile is 90% of 109 density-independent pixels on a side; at density 2.0 that
            // gives (int)(109*2*0.9) = 196 px.
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams((int)(109.0F*scale*0.9), (int)(109.0F*scale*0.9));
            strokeView.setLayoutParams(params);
            strokeView.setAdjustViewBounds(true);
            strokeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap strokeBitmap = SVGChar.getStrokeBitmap(getActivity().getApplicationContext(), ch, i);
            // The bitmap is set as the background, so it stretches to the tile bounds and the
            // FIT_CENTER scale type, which only affects a foreground image, does not apply to it.
            strokeView.setBackgroundDrawable(new BitmapDrawable(getResources(), strokeBitmap));

            flow.addView(strokeView);
        }
        return v;
    }
}
