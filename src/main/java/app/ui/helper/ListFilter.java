/*
 * Lookup and filter helpers over lists of Person and FingerprintImage, matched by key, id, text
 * fields or the first letter of the name. A null list counts as empty: finds return null and
 * filters return a new empty list. Results keep the input order. The Context given to the
 * constructor is not stored.
 */
package app.ui.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model.FingerprintImage;
import app.model.Person;
import app.util.CommonUtils;

public class ListFilter
{
    public ListFilter(Context context) {
    }

    /**
     * Returns the first image whose fingerKey equals the key, ignoring case. The key itself
     * must not be null.
     */
    public FingerprintImage findByKey(List<FingerprintImage> list, String fingerKey)
    {
        if (list == null) return null;

        // Return match, if available
        for (FingerprintImage s : list) if (fingerKey.equalsIgnoreCase(s.fingerKey)) return s;
        return null;
    }

    public Person findById(List<Person> list, int personId)
    {
        // Returns the first Person whose id equals personId, or null if none does.
        if (list == null) return null;

        // Return match, if available
        for (Person s : list) if (s.id == personId) return s;
        return null;
    }

    /**
     * Keeps only images whose finger key and image file name are both set and non-empty.
     */
    public List<FingerprintImage> filterValid(List<FingerprintImage> list)
    {
        List<FingerprintImage> filtered = new ArrayList<FingerprintImage>();
        if (list != null)
        {
            // Lookup match
            for (FingerprintImage s : list)
            {
                // An image is dropped if either field is null or empty.
                if (s.fingerKey != null && !s.fingerKey.isEmpty() && s.imageFileName != null && !s.imageFileName.isEmpty())
                {
                    filtered.add(s);
                }
            }
        }
        return filtered;
    }

    public List<Person> filterByText(List<Person> list, String search)
    {
        List<Person> filtered = new ArrayList<Person>();
        if (list != null)
        {
            // Lookup match
            for (Person s : list)
            {
                // A person matches if CommonUtils.matchesSearch accepts any of name, address,
                // zipcode, city or documentNumber. The fields are tried in that order and checking
                // stops at the first hit.
                boolean match = CommonUtils.matchesSearch(s.name, search);
                if (!match) match = CommonUtils.matchesSearch(s.address, search);
                if (!match) match = CommonUtils.matchesSearch(s.zipcode, search);
                if (!match) match = CommonUtils.matchesSearch(s.city, search);
                if (!match) match = CommonUtils.matchesSearch(s.documentNumber, search);
                if (match) filtered.add(s);
            }
        }
        return filtered;
    }

    public List<String> getInitialLetters(List<Person> list)
    {
        List<String> result = new ArrayList<String>();
        if (list != null)
        {
            for (Person s : list)
            {
                // Names must be non-null and non-empty, or substring throws. For example, "Anna",
                // "adam", "Bob" give ["a", "b"] in order of first appearance.
                String initial = s.name.substring(0, 1).toLowerCase();
                if (!result.contains(initial)) result.add(initial);
            }
        }
        return result;
    }

    public List<Person> filterByInitial(List<Person> list, String search)
    {
        List<Person> filtered = new ArrayList<Person>();
        if (list != null)
        {
            // Lookup match
            for (Person s : list)
            {
                // The first letter is compared ignoring case, so a search of "a" or "A" keeps
                // "Anna". A search longer than one character never matches.
                String initial = s.name.substring(0, 1);
                if (initial.equalsIgnoreCase(search)) filtered.add(s);
            }
        }
        return filtered;
    }
}
