/*
 * Serializable revision schedule: four parallel lists give each revision step a profile index and
 * a delay in days, hours and minutes, and the class also holds the chosen learning and cramming
 * profiles. Those profiles are kept both by index and by name, so the getters can find them again
 * after the profile list is reordered or shortened. setNumOfRevisions keeps all four lists as long
 * as numOfRevisions.
 */
package com.cyrivio.draico.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class RevisionClass implements Serializable
{
    /**
     * setLearningProfile sets the index and name together, and the name decides when the index is
     * stale.
     */
    private int learningProfile = 0;
    private String learningProfileName = "";
    private int crammingProfile = 0;
    private String crammingProfileName = "";
    public boolean revisionEnabled = true;

    private ArrayList<Integer> profileArray = new ArrayList<>();
    private ArrayList<Integer> daysArray;
    private ArrayList<Integer> hoursArray;
    private ArrayList<Integer> minutesArray;

    private int mistakeLimit;
    private int numOfRevisions;

    public RevisionClass(int num_of_profs)
    {
        // Every step starts with the last profile, num_of_profs - 1; the default delays are 3
        // hours for the first step, then 1, 3, 5, 10 and 15 days.
        for (int i = 0; i < 6; i++)
            profileArray.add(num_of_profs-1);

        daysArray = new ArrayList<>();

        daysArray.add(0);
        daysArray.add(1);
        daysArray.add(3);
        daysArray.add(5);
        daysArray.add(10);
        daysArray.add(15);

        hoursArray = new ArrayList<>();

        hoursArray.add(3);
        for (int i = 0; i < 5; i++)
            hoursArray.add(0);

        minutesArray = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            minutesArray.add(0);

        mistakeLimit = 6;
        numOfRevisions = 6;
    }

    public void setProfile(int profNum, int revNum)
    {
        profileArray.set(revNum, profNum);
    }

    public int getProfile(int revNum)
    {
        return  profileArray.get(revNum);
    }

    public void setDays(int days, int revNum)
    {
        daysArray.set(revNum, days);
    }

    public int getDays(int revNum)
    {
        return daysArray.get(revNum);
    }

    public void setHours(int hours, int revNum)
    {
        hoursArray.set(revNum, hours);
    }

    public int getHours(int revNum)
    {
        return hoursArray.get(revNum);
    }

    public void setMinutes(int minutes, int revNum)
    {
        minutesArray.set(revNum, minutes);
    }

    public int getMinutes(int revNum)
    {
        return minutesArray.get(revNum);
    }

    public int getMistakeLimit()
    {
        return mistakeLimit;
    }

    public void setMistakeLimit(int limit)
    {
        mistakeLimit = limit;
    }

    public int getNumOfRevisions()
    {
        return numOfRevisions;
    }

    public void setNumOfRevisions(int num)
    {
        numOfRevisions = num;

        // To shrink, the element at index numOfRevisions is removed until the sizes match, which
        // drops the tail. To grow, steps with profile -1 and zero delays are appended, e.g. going
        // from 6 to 8 adds two such steps.
        while (profileArray.size() > numOfRevisions)
        {
            profileArray.remove(numOfRevisions);
            daysArray.remove(numOfRevisions);
            hoursArray.remove(numOfRevisions);
            minutesArray.remove(numOfRevisions);
        }

        while (profileArray.size() < numOfRevisions)
        {
            profileArray.add(-1);
            daysArray.add(0);
            hoursArray.add(0);
            minutesArray.add(0);
        }
    }

    public int getLearningProfile(ArrayList<ProfileClass> profs)
    {
        // An index past the end is clamped to the last profile. If that profile's name differs
        // from the stored one, the list is searched by name, and the clamped index stays when
        // nothing matches. E.g. index 2 with name "B" and a list now [B, A] clamps to 1, A
        // differs, and the search returns 0. An empty list clamps to -1, and get throws.
        if (learningProfile > profs.size() - 1)
            learningProfile = profs.size() - 1;

        if (!profs.get(learningProfile).getProfileName().equals(learningProfileName))
        {
            Iterator<ProfileClass> iterator = profs.iterator();
            while (iterator.hasNext())
            {
                ProfileClass pc = iterator.next();
                if (pc.getProfileName().equals(learningProfileName))
                {
                    learningProfile = profs.indexOf(pc);
                    break;
                }
            }
        }
        return learningProfile;
    }

    public void setLearningProfile(ArrayList<ProfileClass> profs, int num)
    {
        // num must be a valid index into profs; the name is captured now for later lookups.
        learningProfile = num;
        learningProfileName = profs.get(num).getProfileName();
    }

    public int getCrammingProfile(ArrayList<ProfileClass> profs)
    {
        // Same lookup as getLearningProfile, on the cramming index and name.
        if (crammingProfile > profs.size() - 1)
            crammingProfile = profs.size() - 1;

        if (!profs.get(crammingProfile).getProfileName().equals(crammingProfileName))
        {
            Iterator<ProfileClass> iterator = profs.iterator();
            while (iterator.hasNext())
            {
                ProfileClass pc = iterator.next();
                if (pc.getProfileName().equals(crammingProfileName))
                {
                    crammingProfile = profs.indexOf(pc);
                    break;
                }
            }
        }

        return crammingProfile;
    }

    public void setCrammingProfile(ArrayList<ProfileClass> profs, int num)
    {
        crammingProfile = num;
        crammingProfileName = profs.get(num).getProfileName();
    }
}
