/*
 * Serializable named profile holding four parallel arrays (exercises, padd, psbs, plim) that are
 * read and written by index. The constructor stores the given arrays as they are and ignores
 * portion, so each array keeps the length the caller gave it and an index past that throws.
 */
package com.cyrivio.draico.common;

import java.io.Serializable;

public class ProfileClass implements Serializable
{
    private String name;
    private String exercises[];
    private int padd[];
    private int psbs[];
    private int plim[];

    public ProfileClass(String name, String[] exercises, int[] padd, int[] psbs, int[] plim, int portion)
    {
        this.name=name;
        this.exercises = exercises;
        this.padd = padd;
        this.psbs = psbs;
        this.plim = plim;
    }

    public String getProfileName()
    {
        return name;
    }

    public void setProfileName(String str)
    {
        name = str;
    }

    public String getExercise(int ex)
    {
        return exercises[ex];
    }

    public void setExercise(String ex, int num)
    {
        // Setters take the value first and the index second.
        exercises[num] = ex;
    }

    public int getPadd(int pa)
    {
        return padd[pa];
    }

    public void setPadd(int pd, int num)
    {
        padd[num] = pd;
    }

    public int getPsbs(int ps)
    {
        return psbs[ps];
    }

    public void setPsbs(int ps, int num)
    {
        psbs[num] = ps;
    }

    public int getPlim(int pl)
    {
        return plim[pl];
    }

    public void setPlim(int pl, int num)
    {
        plim[num] = pl;
    }
}
