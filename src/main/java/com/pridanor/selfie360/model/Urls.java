/*
 * Holds up to fifty optional URL strings in numbered fields and flattens them into a list. The
 * class is Serializable, so an instance can be written out and read back with Java serialization.
 * getUrls reads the fields in index order and drops nulls, so the result is packed together rather
 * than kept by slot number.
 */
package com.pridanor.selfie360.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Urls implements Serializable {
    /**
     * Fixed serial version id; changing it makes streams written under the old id fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -6918822305244040395L;

    /**
     * Slots url0 through url49 are independent and any of them may be null; nothing in this class
     * assigns them, and getUrls only reads them.
     */
    private String url0;

    private String url1;

    private String url2;

    private String url3;

    private String url4;

    private String url5;

    private String url6;

    private String url7;

    private String url8;

    private String url9;

    private String url10;

    private String url11;

    private String url12;

    private String url13;

    private String url14;

    private String url15;

    private String url16;

    private String url17;

    private String url18;

    private String url19;

    private String url20;

    private String url21;

    private String url22;

    private String url23;

    private String url24;

    private String url25;

    private String url26;

    private String url27;

    private String url28;

    private String url29;

    private String url30;

    private String url31;

    private String url32;

    private String url33;

    private String url34;

    private String url35;

    private String url36;

    private String url37;

    private String url38;

    private String url39;

    private String url40;

    private String url41;

    private String url42;

    private String url43;

    private String url44;

    private String url45;

    private String url46;

    private String url47;

    private String url48;

    private String url49;

    /**
     * Builds a fresh list on every call, checking the fifty slots from url0 to url49 in order and
     * adding only non-null values. The result is never null: if all slots are null the list is
     * empty, and it holds at most fifty entries. Because gaps are skipped, list index and slot
     * number can differ: with url0 null, url1 "a" and url2 "b" the result is ["a", "b"], with "a"
     * at index 0. Duplicate strings are kept.
     */
    public List<String> getUrls() {
        List<String> urls = new ArrayList<String>();

        // Only null is skipped; empty or blank strings still go into the list.
        if (url0 != null)
            urls.add(url0);
        if (url1 != null)
            urls.add(url1);
        if (url2 != null)
            urls.add(url2);
        if (url3 != null)
            urls.add(url3);
        if (url4 != null)
            urls.add(url4);

        if (url5 != null)
            urls.add(url5);
        if (url6 != null)
            urls.add(url6);
        if (url7 != null)
            urls.add(url7);
        if (url8 != null)
            urls.add(url8);
        if (url9 != null)
            urls.add(url9);

        // The order of these checks alone fixes the list order, so reordering them changes which
        // URL lands at each index.
        if (url10 != null)
            urls.add(url10);
        if (url11 != null)
            urls.add(url11);
        if (url12 != null)
            urls.add(url12);
        if (url13 != null)
            urls.add(url13);
        if (url14 != null)
            urls.add(url14);

        if (url15 != null)
            urls.add(url15);
        if (url16 != null)
            urls.add(url16);
        if (url17 != null)
            urls.add(url17);
        if (url18 != null)
            urls.add(url18);
        if (url19 != null)
            urls.add(url19);

        if (url20 != null)
            urls.add(url20);
        if (url21 != null)
            urls.add(url21);
        if (url22 != null)
            urls.add(url22);
        if (url23 != null)
            urls.add(url23);
        if (url24 != null)
            urls.add(url24);

        if (url25 != null)
            urls.add(url25);
        if (url26 != null)
            urls.add(url26);
        if (url27 != null)
            urls.add(url27);
        if (url28 != null)
            urls.add(url28);
        if (url29 != null)
            urls.add(url29);

        if (url30 != null)
            urls.add(url30);
        if (url31 != null)
            urls.add(url31);
        if (url32 != null)
            urls.add(url32);
        if (url33 != null)
            urls.add(url33);
        if (url34 != null)
            urls.add(url34);

        if (url35 != null)
            urls.add(url35);
        if (url36 != null)
            urls.add(url36);
        if (url37 != null)
            urls.add(url37);
        if (url38 != null)
            urls.add(url38);
        if (url39 != null)
            urls.add(url39);

        if (url40 != null)
            urls.add(url40);
        if (url41 != null)
            urls.add(url41);
        if (url42 != null)
            urls.add(url42);
        if (url43 != null)
            urls.add(url43);
        if (url44 != null)
            urls.add(url44);

        if (url45 != null)
            urls.add(url45);
        if (url46 != null)
            urls.add(url46);
        if (url47 != null)
            urls.add(url47);
        if (url48 != null)
            urls.add(url48);
        if (url49 != null)
            urls.add(url49);

        // The returned list is new on each call, so adding to or removing from it leaves the
        // fields unchanged.
        return urls;
    }
}
