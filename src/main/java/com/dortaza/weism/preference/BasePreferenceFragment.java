/*
 * Preference screen that builds itself from an XML resource id held in its arguments; newInstance
 * stores the id and onCreate loads it.
 */
package com.dortaza.weism.preference;

import android.os.Bundle;

 public class BasePreferenceFragment extends PreferenceFragment {

     private static final String KEY_XML = "key_xml";

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Without arguments, no preferences are loaded.
         Bundle args = getArguments();
         if (args != null) {
             int res = args.getInt(KEY_XML, 0);
             addPreferencesFromResource(res);
         }
     }

    public static BasePreferenceFragment newInstance(int xml) {
        Bundle bundle = new Bundle();
        BasePreferenceFragment fragment = new BasePreferenceFragment();
        bundle.putInt(KEY_XML, xml);
        fragment.setArguments(bundle);
        return fragment;
    }
 }
