/*
 * Support-library fragment base that implements Shower by forwarding each call to the host
 * activity when it implements Shower, and adds an onBackPressed hook. The activity is fetched on
 * every call. A detached fragment or a non-Shower host therefore turns the void methods into
 * no-ops and makes createDialog return null. Subclasses call these directly, and the host check
 * happens here.
 */
package com.dortaza.weism.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.dortaza.weism.activity.Shower;

public class BaseFragment extends Fragment implements Shower {
    private final static String TAG = BaseFragment.class.getName();
    
	private Shower getShower() {
        Activity activity = getActivity();
        // A null activity fails instanceof, so detachment also gives null here.
        return (activity instanceof Shower)?(Shower) activity:null;
	}

	@Override
	public void showError(String error) {
        Shower shower = getShower();
    	if (shower != null)
    		shower.showError(error);
	}

	@Override
	public void showError(int id) {
        Shower shower = getShower();
    	if (shower != null)
    		shower.showError(id);
		
	}

	@Override
	public void showError(int id, Object... formatArgs) {
        Shower shower = getShower();
    	if (shower != null)
    		shower.showError(id, formatArgs);
	}

	@Override
	public void showProgress(String word, boolean cancelable) {
        Shower shower = getShower();
    	if (shower != null)
    		shower.showProgress(word, cancelable);
		
	}

	@Override
	public void showProgress(int id, boolean cancelable) {
        Shower shower = getShower();
    	if (shower != null)
    		shower.showProgress(id, cancelable);
		
	}

    @Override
    public void showProgress(String msg, DialogInterface.OnCancelListener listener) {
        Shower shower = getShower();
        if (shower != null)
            shower.showProgress(msg, listener);
    }

	@Override
	public void dismissProgress() {
        Shower shower = getShower();
    	if (shower != null)
    		shower.dismissProgress();
	}

    @Override
    public void setActionBarTitle(String word) {
        Shower shower = getShower();
        if (shower != null)
            shower.setActionBarTitle(word);
    }

    @Override
    public void setActionBarTitle(int id) {
        Shower shower = getShower();
        if (shower != null)
            shower.setActionBarTitle(id);
    }

    @Override
    public AlertDialog createDialog(int id, DialogInterface.OnClickListener listener) {
        Shower shower = getShower();
        // Null when there is no Shower host, so callers must check it before showing the dialog.
        return shower!=null?shower.createDialog(id, listener):null;
    }

    @Override
    public AlertDialog createDialog(String word, DialogInterface.OnClickListener listener) {
        Shower shower = getShower();
        return shower!=null?shower.createDialog(word, listener):null;
    }


    /**
     * 返回事件响应。
     *
     * @return true 表示 Fragment 响应返回事件
     */
    public boolean onBackPressed() {
        // The default false leaves the back press to whoever called this.
        return false;
    }
}
