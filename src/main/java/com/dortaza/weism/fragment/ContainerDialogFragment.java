/*
 * Hosts another fragment inside a dialog with no title bar, anchored to the bottom center. The
 * target is set by newInstance and placed into the placeholder through the child fragment manager
 * when the view is built. It lives only in a field, not in the arguments; when it is null, the
 * placeholder stays empty.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dortaza.weism.R;

public class ContainerDialogFragment extends DialogFragment {
  private static final String TAG = ContainerDialogFragment.class.getCanonicalName();
  private Fragment target = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
  }

  public static ContainerDialogFragment newInstance(Fragment target) {
    ContainerDialogFragment container = new ContainerDialogFragment();
    container.setTarget(target);
    return container;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_container_dialog, container, true);
    Window window = getDialog().getWindow();
    window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    
	// The animation style is written straight into the window's attribute object.
	window.getAttributes().windowAnimations = R.style.DialogFragmentAnimation;
    
    WindowManager.LayoutParams wlp = window.getAttributes();
    Log.d(TAG, String.format("Positioning DialogFragment to: x %d; y %d", wlp.x, wlp.y));
    if (target != null) {
      // replace rather than add means any fragment already in the placeholder is swapped out
      // instead of stacked.
      getChildFragmentManager().beginTransaction()
          .replace(R.id.fragment_container_dialog_placeholder, target).commit();
    }
    return v;
  }

  public void setTarget(Fragment target) {
    this.target = target;
  }
}
