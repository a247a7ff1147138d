/*
 * Base grid of BoardInfo entries, held in mBoards and shown through a filterable adapter.
 * Subclasses fill mBoards and call notifyDataSetChanged, which applies the subclass order through
 * setOrder and resets the adapter's data before the grid redraws. A tap is mapped through the
 * adapter, so the position stays correct while a filter is active. The resulting Box goes to the
 * host activity unless it is a directory or favourites box.
 */
package com.dortaza.weism.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dortaza.weism.R;
import com.dortaza.weism.adapter.BoardInfoAutoCompleteSimpleTextAdapter;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBoardInfoGridFragment extends BaseMenuFragment
        implements AdapterView.OnItemClickListener {
    protected List<BoardInfo> mBoards = new ArrayList<BoardInfo>();
    protected BoardInfoAutoCompleteSimpleTextAdapter mFilterableAdapter;

    @Override
    protected BaseAdapter getAdapter() {
        return new BoardInfoAutoCompleteSimpleTextAdapter(getActivity(), R.layout.simple_board_info, mBoards) {
            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                // DataSetObservable rejects a null observer with an exception, so a null here is
                // ignored.
                if (observer != null)
                    super.unregisterDataSetObserver(observer);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Backgrounds alternate within each run of four positions, and the pattern flips
                // every four. Positions 0 to 3 give bg, bg_2, bg, bg_2; position 5 has x 1 and y
                // 1, so it gets bg.
                int x = position % 4 % 2;
                int y = position / 4 % 2;
                view.setBackgroundResource(x==y?R.drawable.board_menu_item_bg:R.drawable.board_menu_item_bg_2);
                return view;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getAdapter was called inside super.onCreateView, so mAdapter already holds the
        // filterable adapter built above.
        mFilterableAdapter = (BoardInfoAutoCompleteSimpleTextAdapter) mAdapter;
        return view;
    }

    /**
     * By default the adapter keeps its current order; subclasses override this to set one.
     */
    protected void setOrder() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mItemsView) {
            BoardInfo info = mFilterableAdapter.getItem(position);
            Box box = BoardManager.getInstance().getBoard(info);
            // Directory and favourites boxes are not passed on, so taps on them do nothing.
            if (box.type() == Box.Type.TYPE_BOARD_DIR || box.type() == Box.Type.TYPE_FAV)
                return;
            mListener.onBoxSelected(box, position);
            view.setSelected(true);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Before onCreateView the adapter is null, so only the superclass call runs, and it skips
        // a null adapter itself.
        if (mFilterableAdapter != null) {
            setOrder();
            mFilterableAdapter.resetData();
        }
        super.notifyDataSetChanged();
    }
}
