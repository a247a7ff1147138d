/*
 * Lets the user pick up to a maximum number of images, working in two modes: a list of device
 * galleries and a grid showing one gallery's images. The selection list mSelected is shared by the
 * grid adapter, the preview strip mPreviewLT and the save button, and every toggle updates all
 * three. Galleries and images load asynchronously; each request carries a session counter, and
 * callbacks from older requests are ignored. The save button hands mSelected to the host activity,
 * which must implement PickerListener. Pressing back in grid mode returns to the list.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.GalleryActivity;
import com.dortaza.weism.adapter.GalleryListAdapter;
import com.dortaza.weism.adapter.ImageGridAdapter;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.image.gallery.Gallery;
import com.dortaza.weism.image.gallery.GalleryLoader;
import com.dortaza.weism.widget.FooterGridView;
import com.dortaza.weism.widget.ImagePager;

import java.util.ArrayList;
import java.util.List;

public class GalleryPickerFragment extends BaseFragment implements AdapterView.OnItemClickListener, GalleryLoader.GalleryListListener,
        Gallery.GalleryListener, ImagePager.OnItemClickListener, View.OnClickListener, ImagePager.OnItemLongClickListener {

    private static final String ARG_ITEMS = "arg_items";
    private static final String ARG_MAX = "arg_max";

    public interface PickerListener {
        void onPickDone(ArrayList<Image> images);
    }

    private enum Mode {
        MODE_GALLERY_LIST,
        MODE_GALLERY
    }

    private Button mSaveButton;
    private ArrayList<Image> mSelected;
    private int mMax;
    private List<Gallery> mGalleries;
    private List<Image> mImages;
    private long mListSession;
    private BaseAdapter mGalleryListAdapter;
    private BaseAdapter mGalleryAdapter;
    private ListView mGalleryListView;
    private FooterGridView mGalleryView;
    private Mode mMode;

    private long mGallerySession;

    private HorizontalScrollView mPreviewContainer;
    private ImagePager mPreviewLT;

    /**
     * A null selection becomes an empty list. A selection larger than max throws; for example, 5
     * images with max 4 fails with "5 > 4".
     */
    public static GalleryPickerFragment newInstance(ArrayList<Image> selected, int max) {
        GalleryPickerFragment fragment = new GalleryPickerFragment();
        if (selected == null) {
            selected = new ArrayList<>();
        }
        if (selected.size() > max) {
            throw new IllegalArgumentException(String.format("%d > %d", selected.size(), max));
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ITEMS, selected);
        args.putInt(ARG_MAX, max);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps its fields across configuration changes, and onCreate, which
        // resets both session counters, is not repeated then.
        setRetainInstance(true);
        mListSession = 0;
        mGallerySession = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_picker, null);
        mGalleryListView = (ListView) view.findViewById(R.id.gallery_list);
        mGalleryListView.setOnItemClickListener(this);
        View listFooter = inflater.inflate(R.layout.picker_footer, mGalleryListView, false);
        // Footers are added as non-selectable, so a click never reaches onItemClick with a footer
        // position.
        mGalleryListView.addFooterView(listFooter, null, false);
        mGalleries = new ArrayList<>();
        mGalleryListAdapter = new GalleryListAdapter(getActivity(), R.layout.gallery_gallery_item, mGalleries);
        mGalleryListView.setAdapter(mGalleryListAdapter);

        mGalleryView = (FooterGridView) view.findViewById(R.id.gallery);
        mGalleryView.setOnItemClickListener(this);
        View gridFooter = inflater.inflate(R.layout.picker_footer, mGalleryView, false);
        mGalleryView.addFooterView(gridFooter, null, false);

        mSelected = getArguments().getParcelableArrayList(ARG_ITEMS);
        mImages = new ArrayList<>();
        mMax = getArguments().getInt(ARG_MAX);

        mPreviewLT = (ImagePager) view.findViewById(R.id.previewLT);
        mPreviewLT.setOnItemClickListener(this);
        mPreviewLT.setOnItemLongClickListener(this);
        // The preview strip starts with the already selected images in the same order. Its child
        // indices must match positions in mSelected, because removal relies on that.
        mPreviewLT.addViews(mSelected);

        mPreviewContainer = (HorizontalScrollView) view.findViewById(R.id.previewContainer);

        mSaveButton = (Button) view.findViewById(R.id.pick_save);
        mSaveButton.setOnClickListener(this);
        setButton();

        switchToListMode();

        return view;
    }

    private void setButton() {
        // The button is disabled when nothing is selected, and its text shows the count against
        // the limit, such as 2 of 9.
        mSaveButton.setEnabled(mSelected.size() > 0);
        mSaveButton.setText(getString(R.string.gallery_picker_save_text, mSelected.size(), mMax));
    }

    @Override
    public void onStart() {
        super.onStart();
        showProgress(R.string.gallery_picker_loading, true);
        // The session is incremented before every list load so onGalleryListLoaded can recognize
        // the newest request.
        GalleryLoader.getInstance().load(++mListSession, this, true);
    }

    @Override
    public void onGalleryListLoaded(long session, Status status, List<Gallery> galleries) {
        // A stale response changes nothing, not even the progress dialog. On a failed status the
        // previous gallery list stays as it is.
        if (session == mListSession) {
            dismissProgress();
            if (status == Status.STATUS_OK) {
                mGalleries.clear();
                mGalleries.addAll(galleries);
                mGalleryListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onGalleryLoaded(long session, Status status, Gallery gallery) {
        if (session == mGallerySession) {
            dismissProgress();
            if (status == Status.STATUS_OK) {
                mImages.clear();
                mImages.addAll(gallery.images());
                // A fresh adapter is made for each loaded gallery. It receives mSelected so it can
                // mark which images are already chosen.
                mGalleryAdapter = new ImageGridAdapter(getActivity(), mImages, mSelected);
                mGalleryView.setAdapter(mGalleryAdapter);
            }
        }
    }

    private void switchToListMode() {
        setActionBarTitle(R.string.gallery_picker_title);
        mGalleryListView.setVisibility(View.VISIBLE);
        mGalleryView.setVisibility(View.GONE);

        mMode = Mode.MODE_GALLERY_LIST;
    }

    private String getTitle(Gallery gallery) {
        return getString(R.string.gallery_picker_item_title, gallery.name(), gallery.count());
    }

    private void switchToGalleryMode(Gallery gallery) {
        setActionBarTitle(getTitle(gallery));
        mGalleryListView.setVisibility(View.GONE);
        mGalleryView.setVisibility(View.VISIBLE);

        mMode = Mode.MODE_GALLERY;
        showProgress(R.string.gallery_picker_loading, true);
        // Each gallery opened bumps mGallerySession, so a late result from a previously opened
        // gallery is dropped in onGalleryLoaded.
        gallery.load(++mGallerySession, this, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mGalleryListView) {
            onGalleryChosen(view, position, id);
        } else if (parent == mGalleryView) {
            onGalleryItemToggle(view, position, id);
        }
    }

    private void onGalleryChosen(View view, int position, long id) {
        Gallery gallery = mGalleries.get(position);
        switchToGalleryMode(gallery);
    }

    private void updateView(View view, int position) {
        // Rebinds only the clicked cell by passing it back to getView as the recycled view, which
        // refreshes its selected state without redrawing the whole grid.
        mGalleryAdapter.getView(position, view, null);
        setButton();
    }

    private void onGalleryItemToggle(View view, int position, long id) {
        Image data = mImages.get(position);
        // Uses indexOf to find the image in the selection. If it is selected, it is removed at the
        // same index from the preview. Otherwise it is added if room remains. With max 3 and 3
        // already chosen, an unselected image shows the limit error.
        int idx = mSelected.indexOf(data);
        if (idx >= 0) {
            // deselect
            mSelected.remove(data);
            mPreviewLT.removeView(idx);
            updateView(view, position);
        } else if (mSelected.size() < mMax) {
            mSelected.add(data);
            mPreviewLT.addView(data);
            // The scroll is posted so that it runs after the newly added preview has been laid
            // out; scrolling right away would stop short of the new last item.
            mPreviewContainer.post(new Runnable() {
                @Override
                public void run() {
                    mPreviewContainer.fullScroll(View.FOCUS_RIGHT);
                }
            });
            updateView(view, position);
        } else {
            showError(getString(R.string.gallery_picker_max_reached, mMax));
        }
    }

    @Override
    public void onItemClick(View parent, View v, int position) {
        // A tap in the preview removes that image. The preview position equals its index in
        // mSelected, so both are removed at the same position.
        Image data = mSelected.get(position);
        mSelected.remove(position);
        mPreviewLT.removeView(position);
        setButton();
        if (mMode == Mode.MODE_GALLERY) {
            // In grid mode the grid is refreshed only when the removed image belongs to the
            // gallery being shown, so its cell loses the selected mark.
            int idx = mImages.indexOf(data);
            if (idx >= 0) {
                mGalleryAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onItemLongClick(View parent, View v, int position) {
        // A long press opens the full-screen viewer on the selected images, starting at the
        // pressed one.
        GalleryActivity.start(getActivity(), mSelected, position);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            // The host activity must implement PickerListener, or the cast throws
            // ClassCastException.
            PickerListener listener = (PickerListener) getActivity();
            listener.onPickDone(mSelected);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean consume = false;
        // In grid mode back is consumed and returns to the gallery list; in list mode it falls
        // back to the base handling.
        if (mMode == Mode.MODE_GALLERY) {
            switchToListMode();
            consume = true;
        } else {
            consume = super.onBackPressed();
        }
        return consume;
    }
}
