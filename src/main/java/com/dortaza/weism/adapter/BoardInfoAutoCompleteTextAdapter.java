package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaza.weism.controller.BoardInfoItemHolder;
import com.dortaza.weism.data.posts.BoardInfo;

import java.util.Comparator;
import java.util.List;

/**
 * Board list adapter for auto-complete and board lists, ordered by BoardInfo's orders and filtered
 * by board or Chinese name. PLAIN rows use the ArrayAdapter default view (the board's toString);
 * TITLE rows use BoardInfoItemHolder, with the favourite toggle when a favourites root is given.
 */
public class BoardInfoAutoCompleteTextAdapter extends OrderableAdapter<BoardInfo> {

    public enum Mode {
        PLAIN,
        TITLE
    }

    private int mViewResourceId;
    private Context mContext;
    private LayoutInflater mInflater;

    private BoardInfo mFavRoot;
    private Mode mMode;

    public BoardInfoAutoCompleteTextAdapter(Context context, int textViewResourceId,
                                            List<BoardInfo> objects) {
        this(context, textViewResourceId, objects, null, Mode.PLAIN);
    }

    public BoardInfoAutoCompleteTextAdapter(Context context, int textViewResourceId,
                                            List<BoardInfo> objects, BoardInfo favRoot, Mode mode) {
        // The system order is the default and keeps the list as given.
        super(context, textViewResourceId, objects, BoardInfo.ORDER_SYSTEM, new int[]{
                BoardInfo.ORDER_SYSTEM, BoardInfo.ORDER_ENGLISH, BoardInfo.ORDER_CHINESE
        });
        mViewResourceId = textViewResourceId;
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFavRoot = favRoot;
        mMode = mode;
    }

    @Override
    protected Comparator<BoardInfo> getComparator(int order) {
        return BoardInfo.getComparator(order);
    }

    /**
     * Matches when the board name or the Chinese name contains the typed text.
     */
    @Override
    protected boolean match(BoardInfo data, String comp) {
        return data.key().contains(comp) || data.cnName.toLowerCase().contains(comp);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mMode == Mode.PLAIN) {
            return super.getView(position, convertView, parent);
        }
        BoardInfo data = getItem(position);
        BoardInfoItemHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, parent, false);
            holder = new BoardInfoItemHolder(convertView, mFavRoot);
            convertView.setTag(holder);
        } else {
            holder = (BoardInfoItemHolder) convertView.getTag();
        }

        // The title follows the current order, e.g. the Chinese name first in Chinese order.
        holder.setOrder(getOrder());
        holder.setPosition(position);
        holder.fill(data, convertView, mContext, 0);
        return convertView;
    }
}
