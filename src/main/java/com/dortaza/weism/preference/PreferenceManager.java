package com.dortaza.weism.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import com.dortaza.weism.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads preference xml resources into one PreferenceScreen. The xml root (a PreferenceScreen tag)
 * gives the screen its title; every element inside it is a row: PreferenceCategory tags show as
 * category rows, other tags as plain rows. Rows take android:key, title, summary, icon and
 * layout; an <intent> element is the intent of the row around it.
 */
public class PreferenceManager {
    private static final String TAG_CATEGORY = "PreferenceCategory";
    private static final String TAG_INTENT = "intent";

    // Sorted by attribute id, as obtainStyledAttributes wants
    private static final int[] ATTRS = new int[] {
            android.R.attr.icon, android.R.attr.layout, android.R.attr.title, android.R.attr.key,
            android.R.attr.summary
    };
    private static final int ATTR_ICON = 0;
    private static final int ATTR_LAYOUT = 1;
    private static final int ATTR_TITLE = 2;
    private static final int ATTR_KEY = 3;
    private static final int ATTR_SUMMARY = 4;

    private PreferenceScreen mPreferenceScreen;

    /**
     * Null until a resource is added.
     */
    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /**
     * Null when no row has the key, or nothing is loaded yet.
     */
    public Preference findPreference(String key) {
        if (mPreferenceScreen == null) {
            return null;
        }
        return mPreferenceScreen.findPreference(key);
    }

    /**
     * The first resource makes the screen; the rows of later ones are added to it.
     */
    void addPreferencesFromResource(Context context, int xml) {
        XmlResourceParser parser = context.getResources().getXml(xml);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            while (parser.next() != XmlPullParser.START_TAG) {
                // skip to the root element
            }
            if (mPreferenceScreen == null) {
                mPreferenceScreen = new PreferenceScreen();
                readAttributes(context, mPreferenceScreen, attrs);
            }
            readChildren(context, parser, attrs, mPreferenceScreen);
        } catch (XmlPullParserException e) {
            throw new InflateException(e.getMessage(), e);
        } catch (IOException e) {
            throw new InflateException(parser.getPositionDescription() + ": " + e.getMessage(), e);
        } finally {
            parser.close();
        }
    }

    /**
     * Reads the elements inside parent's element up to its end tag. The rows inside a row (a
     * category's) follow it on the screen.
     */
    private void readChildren(Context context, XmlResourceParser parser, AttributeSet attrs, Preference parent)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (TAG_INTENT.equals(name)) {
                // Reads the element up to its end tag, with its <extra> and <category> children
                parent.setIntent(Intent.parseIntent(context.getResources(), parser, attrs));
            } else {
                Preference preference = new Preference();
                if (TAG_CATEGORY.equals(name)) {
                    preference.setLayout(R.layout.preference_category);
                }
                readAttributes(context, preference, attrs);
                mPreferenceScreen.addPreference(preference);
                readChildren(context, parser, attrs, preference);
            }
        }
    }

    private void readAttributes(Context context, Preference preference, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        preference.setKey(a.getString(ATTR_KEY));
        preference.setTitle(a.getText(ATTR_TITLE), a.getResourceId(ATTR_TITLE, 0));
        preference.setSummary(a.getText(ATTR_SUMMARY));
        preference.setIcon(a.getResourceId(ATTR_ICON, 0));
        int layout = a.getResourceId(ATTR_LAYOUT, 0);
        if (layout != 0) {
            preference.setLayout(layout);
        }
        a.recycle();
    }
}
