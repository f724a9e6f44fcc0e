/*
 * Wraps the native InputRecognizer library in static state for handwriting recognition. setPath
 * marks the recognizer ready only if the model file exists, and every other operation is skipped
 * until then. newChar rebuilds the native recognizer from that path and starts a character of the
 * given size. addStroke and addStrokes feed points under a running stroke counter, classify, and
 * store the candidates with their scores in Result as maps keyed result and score. resetRecognizer
 * and finishRecornizer clear Result and mark the character uninitiated, so the next stroke calls
 * newChar again.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cyrivio.draico.common.CommonOps;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InputRecognizer {

    /**
     * The index of the next stroke passed to addPoint, reset to 0 by newChar.
     */
    private static int count = 0;
    private static String path;
    private static boolean ready = false, initiated = false;
    /**
     * Null after a reset or finish, and replaced rather than appended to after each
     * classification.
     */
    private static ArrayList<Map<String, Object>> Result;

    static {
        // Loads the native library when the class is initialised; the native methods below cannot
        // run without it.
        System.loadLibrary("InputRecognizer");
    }
    
    public static void setPath(String path){ 
        InputRecognizer.path = path;
        File f = new File(path);
        // ready is only ever set to true here, and a missing file leaves it as it was.
        if(f.exists()) ready = true;
    }
    
    public static ArrayList<String> getModelFileList(){
        // Models are looked up in data/Jlex/RModels under external storage. A missing directory
        // makes listFiles return null and the list empty, and names lose their extension
        // case-insensitively, so "Kanji.MODEL" yields "Kanji".
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/data/Jlex/RModels");
        File[] files = file.listFiles(new FilenameFilter() { 
            public boolean accept(File dir, String name) { 
                 return name.toLowerCase().endsWith(".model"); 
            } 
        });
        ArrayList<String> result = new ArrayList<>();
        if(files!=null)for(File f: files) result.add(f.getName().substring(0,f.getName().toLowerCase().lastIndexOf(".model"))); 
        return result;
    }
    
    public static void newChar(int width, int height){

        // The order matters: the old native recognizer is freed, a new one is loaded from path,
        // its data is cleared, and a character is created before width and height are set.
        if(ready){
            clearRecognizer();
            create(path);
            clear();
            count = 0;
            Result = new ArrayList<>();
            createChar();
            setWidth(width);
            setHeight(height);
            initiated = true;
        }
    }
    
    public static void newChar(Context context){
        // The canvas is square, so the same side is used for both width and height.
        int canvasSide = CommonOps.getCanvasSide(context);
        newChar(canvasSide, canvasSide);
    }

    public static void addStroke(Context context, ArrayList<Point> stroke){
        if(ready){
            // The first stroke after a reset or finish lazily starts a new character.
            if(isInitiated()==false) newChar(context);
            // Every point of a stroke goes under the current count, which then advances, so
            // strokes are numbered 0, 1, 2 in the order they are added.
            for(Point p : stroke) addPoint(count,(int)p.getX(),(int)p.getY());
            count++;
            String class_ = classify();
            if(class_!=null) Log.d("Classifying", class_);
            String[] results = result();
            // results and score are parallel arrays, and entry i of each forms one map below.
            float[] score = score();

            Result = new ArrayList<>();
            for(int i=0;i<results.length;i++){
                Map<String, Object> map = new HashMap<>();
                map.put("result", results[i]);
                map.put("score", score[i]);
                Result.add(map);
            }
        }
    }

    public static void addStrokes(Context context, ArrayList<ArrayList<Point>> strokes){
        if(ready){
            if(isInitiated()==false) newChar(context);
            for(ArrayList<Point> stroke : strokes) {
                for (Point p: stroke) addPoint(count, (int) p.getX(), (int) p.getY());
                count++;
            }
            // Unlike addStroke, this classifies only once, after all strokes have been added.
            classify();
            String[] results = result();
            float[] score = score();

            Result = new ArrayList<>();
            for(int i=0;i<results.length;i++){
                Map<String, Object> map = new HashMap<>();
                map.put("result", results[i]);
                map.put("score", score[i]);
                Result.add(map);
            }
        }
    }
    
    public static ArrayList<Map<String, Object>> getResult(){
        return Result;
    }
    
    public static void resetRecognizer(){
        if(ready){
            Result = null;
            clearRecognizer();
            create(path);
            // The next stroke starts a new character, with its size and stroke count.
            initiated = false;
        }
    }
    
    public static void finishRecornizer(){
        if(ready){
            // Unlike resetRecognizer, this does not recreate the native recognizer; newChar loads
            // it again from path when the next character starts.
            Result = null;
            clearRecognizer();
            initiated = false;
        }
    }

    public static boolean isReady(){
        return ready;
    }

    public static boolean isInitiated(){
        return initiated;
    }

    private static native void addPoint(int strokeNumber, int x, int y);
    private static native void create(String path);
    private static native void createChar();
    private static native String classify();
    private static native String[] result();
    private static native float[] score();
    private static native void setWidth(int width);
    private static native void setHeight(int height);
    private static native void clear();
    private static native void clearRecognizer();
}
