/*
 * Turns bracketed emotion codes in text into inline drawable images, looking up each code as a
 * drawable resource name and caching the resulting id.
 */
package com.dortaza.weism.image.emotion;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.dortaza.weism.App;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionManager {
  private static EmotionManager sInstance = new EmotionManager();
  public static EmotionManager getInstance() {
    return sInstance;
  }
  
  /**
   * Caches every name looked up, including misses stored as id 0, so repeated names skip
   * getIdentifier.
   */
  private Map<String, Integer> mResources;
  
  public EmotionManager() {
    mResources = new HashMap<String, Integer>();
  }
  
  public int getDrawableId(String name) {
    int id;
    if (mResources.containsKey(name)) {
      id = mResources.get(name);
    } else {
      Resources res = App.getCurrentApplication().getResources();
      id = res.getIdentifier(name, "drawable", App.getCurrentApplication().getPackageName());
      mResources.put(name, id);
    }
    
    return id;
  }
  
  public void applyEmotions(Spannable sb) {
    // Matches codes such as "[em12]" or "[em_12]" and takes the text inside the brackets as the
    // drawable name. The span covers the brackets too, and codes with no drawable stay as text.
    final String em = "\\[(em.?\\d+)\\]";
    Pattern p = Pattern.compile(em);
    Matcher m = p.matcher(sb);
    while (m.find()) {
      String name = m.group(1);
      if (!TextUtils.isEmpty(name)) {
        int id = getDrawableId(name);
        if (id != 0) {
          sb.setSpan(new ImageSpan(App.getCurrentApplication(), id), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
      }
    }
  }
}
