/*
 * Hosts a GalleryPickerFragment for choosing images and returns the choice to its caller. Callers
 * start it for a result from an activity or a fragment, passing the images already selected and a
 * maximum count. When the fragment reports that picking is done, the images go back under
 * EXTRA_ITEMS with RESULT_OK.
 */
package com.dortaza.weism.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.fragment.BaseFragment;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.GalleryPickerFragment;

import java.util.ArrayList;

public class GalleryPickerActivity extends BaseActivity implements GalleryPickerFragment.PickerListener {

    public static final String EXTRA_ITEMS = "extra_items";

    public static final String EXTRA_MAX = "extra_max";

    private BaseFragment mFragment;

    /**
     * The result arrives in the calling activity's onActivityResult under request code req.
     */
    public static void start(Activity context, int req, ArrayList<Image> selected,
                             int maxCnt) {
        Intent intent = new Intent(context, GalleryPickerActivity.class);
        intent.putExtra(EXTRA_ITEMS, selected);
        intent.putExtra(EXTRA_MAX, maxCnt);
        context.startActivityForResult(intent, req);
    }

    /**
     * This overload lets the result reach the given fragment's onActivityResult instead of its
     * activity's.
     */
    public static void start(Fragment fragment, int req, ArrayList<Image> selected,
                             int maxCnt) {
        Intent intent = new Intent(fragment.getActivity(), GalleryPickerActivity.class);
        intent.putExtra(EXTRA_ITEMS, selected);
        intent.putExtra(EXTRA_MAX, maxCnt);
        fragment.startActivityForResult(intent, req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment_no_footer);

        final Intent intent = getIntent();

        final ArrayList<Image> items = intent.getParcelableArrayListExtra(EXTRA_ITEMS);

        setActionBarTitle(R.string.gallery_picker_title);
        mFragment = (BaseFragment) FragmentUtils.addFragment(this, R.id.fragment, new FragmentUtils.FragmentFactory() {
            @Override
            public Fragment create() {
                // A missing maximum defaults to 1.
                return GalleryPickerFragment.newInstance(items, intent.getIntExtra(EXTRA_MAX, 1));
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null) {
            // The fragment gets first chance to handle Back; the activity closes only if the
            // fragment declines.
            if (mFragment.onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onPickDone(ArrayList<Image> images) {
        Intent data = new Intent();
        // Uses the same key as the input, so callers pass selections in and read results out with
        // one constant.
        data.putExtra(EXTRA_ITEMS, images);
        setResult(RESULT_OK, data);
        finish();
    }
}
