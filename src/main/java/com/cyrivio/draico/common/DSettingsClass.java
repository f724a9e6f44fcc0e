/*
 * Serializable record of which dictionary indexes are in use and in what order, keyed by the same
 * strings as the index map it is built from. orderedIndexes keeps the order and activeIndexes an
 * on/off flag per key. updateIndexes brings both in line with the current map by dropping keys
 * that vanished and appending new ones as inactive.
 */
package com.cyrivio.draico.common;

import android.util.Log;

import com.cyrivio.draico.jlex.jl_dict.Index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DSettingsClass implements Serializable
{
    /**
     * A fixed serial id lets stored instances keep loading while the fields stay compatible.
     */
    private static final long serialVersionUID = 55;

    private ArrayList<String> orderedIndexes;
    private HashMap<String, Boolean> activeIndexes;

    public DSettingsClass(Map<String, Index> indexes)
    {
        Log.d("DICT","Creating new dict settings file...");

        // Every key starts inactive, in the map's iteration order.
        orderedIndexes = new ArrayList<>();
        activeIndexes = new HashMap<>();

        for (String key : indexes.keySet())
        {
            orderedIndexes.add(key);
            activeIndexes.put(key,false);
        }
    }

    public void updateIndexes(Map<String, Index> indexes)
    {
        // Removal goes through the iterator so pruning does not throw
        // ConcurrentModificationException.
        Iterator<String> it = orderedIndexes.iterator();
        while (it.hasNext())
        {
            String key = it.next();
            if (!indexes.containsKey(key))
            {
                it.remove();
                activeIndexes.remove(key);
            }
        }

        for (String key : indexes.keySet())
            if (!orderedIndexes.contains(key))
            {
                orderedIndexes.add(key);
                setActive(key,false);
            }
    }

    public ArrayList<String> getActiveIndexes()
    {
        ArrayList<String> list = new ArrayList<>();

        // The result follows orderedIndexes; each listed key needs an entry in activeIndexes,
        // because a missing one unboxes null.
        for (String key: orderedIndexes)
            if (activeIndexes.get(key))
                list.add(key);

        return list;
    }

    public ArrayList<String> getOrderedIndexes()
    {
        // Returns the live list, so a caller that reorders it changes these settings directly.
        return orderedIndexes;
    }

    public void setActive(String dictPath, Boolean active)
    {
        activeIndexes.put(dictPath, active);
    }

    public boolean isActive(String dictPath)
    {
        return activeIndexes.get(dictPath);
    }

    public void setOrderedIndexes(ArrayList<String> orderedList)
    {
        // Replaces the order without touching activeIndexes, so keys in the new list need flags
        // set there.
        orderedIndexes = orderedList;
    }
}
