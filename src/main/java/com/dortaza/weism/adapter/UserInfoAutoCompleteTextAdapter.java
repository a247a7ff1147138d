/*
 * Supplies user rows for auto-complete and user lists in three display modes: plain, fav and
 * selectable. It builds on OrderableAdapter with a single order 0, filters by user id and keeps
 * its own set of selected users. In plain mode rows come from ArrayAdapter's default view.
 * Otherwise getView binds a UserInfoItemHolder with order, position, mode and, in selectable mode,
 * the selection state. onToggleItem changes the selection and getSelected reads it back.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaza.weism.R;
import com.dortaza.weism.controller.UserInfoItemHolder;
import com.dortaza.weism.data.user.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserInfoAutoCompleteTextAdapter extends OrderableAdapter<User> {

    public enum Mode {
        PLAIN,
        FAV,
        SELECTABLE
    }

    private int mViewResourceId;
	Context mContext;
	LayoutInflater mInflater;

    private Mode mMode;

	Set<User> mSelected;

	@Override
	protected Comparator<User> getComparator(int order) {
		return User.getComparator(order);
	}

	@Override
	protected boolean match(User data, String comp) {
		// A user matches when its id contains the lower-cased text anywhere, and the id itself is
		// not lower-cased. For example, typed "Bo" matches id "abot" but not "aBot".
		return data.id().contains(comp.toLowerCase());
	}


	public UserInfoAutoCompleteTextAdapter(Context context,
                                           int textViewResourceId, List<User> objects) {
		this(context, textViewResourceId, objects, Mode.PLAIN);
	}


	public UserInfoAutoCompleteTextAdapter(Context context,
                                           int textViewResourceId, List<User> objects,
                                           Mode mode) {

		// A single order 0 that is also the default, so the cached ordered list is the caller's
		// own list.
		super(context, textViewResourceId, objects, 0, new int[] { 0 });
        mMode = mode;
        mViewResourceId = textViewResourceId;
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mSelected = new HashSet<User>();
	}

    public void setMode(Mode mode) {
        if (mode != mMode) {
            mMode = mode;
            notifyDataSetChanged();
        }
    }

	/**
	 * Flips the selection state the row's holder currently shows and mirrors it into mSelected.
	 * convertView must be the row view for that position and carry a UserInfoItemHolder tag.
	 */
	public void onToggleItem(int position, View convertView) {

		User u = getItem(position);

		UserInfoItemHolder holder = (UserInfoItemHolder)convertView.getTag();

		boolean selected = !holder.selected();

		if (selected) {
			mSelected.add(u);
		} else {
			mSelected.remove(u);
		}
		holder.setSelected(selected);
	}

	/**
	 * Returns selected users in the order of the full current list, not the filtered one, and
	 * leaves out set entries not found in that list.
	 */
	public List<User> getSelected() {
		List<User> selected = new ArrayList<User>();

		for (User u : getCurrentItems()) {
			if (mSelected.contains(u)) {
				selected.add(u);
			}
		}

		return selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        if (mMode == Mode.PLAIN) {
            return super.getView(position, convertView, parent);
        }
		User data = getItem(position);
        UserInfoItemHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(mViewResourceId,
					null);
            holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
            holder = (UserInfoItemHolder)convertView.getTag();
            // A recycled view with no holder tag, such as one produced while in plain mode, gets a
            // holder here.
            if (holder == null) {
                holder = createHolder(convertView);
                convertView.setTag(holder);
            }
        }


        holder.setOrder(getOrder());
        holder.setPosition(position);

		holder.setMode(mMode);
		if (mMode == Mode.SELECTABLE) {

			holder.setSelected(mSelected.contains(data));

		}

		holder.fill(data, convertView, mContext, 0);

		// Only the user_info layout gets grouped backgrounds. First, last and middle rows each get
		// their own drawable, and a one-row list gets the single-item drawable.
		if (mViewResourceId == R.layout.user_info) {
			final boolean first = (position == 0);
			final boolean last = (position == (getCount() - 1));

			if (first && last) {
				if (getCount() == 1) {
					convertView
							.setBackgroundResource(R.drawable.preference_single_item);
				} else {
					convertView
							.setBackgroundResource(R.drawable.preference_single_item);
				}
			} else if (first) {
				convertView
						.setBackgroundResource(R.drawable.preference_first_item);
			} else if (last) {
				convertView
						.setBackgroundResource(R.drawable.preference_last_item);
			} else {
				convertView.setBackgroundResource(R.drawable.preference_item);
			}
		}
		return convertView;
	}

    /**
     * Overridable so subclasses can supply a different holder for non-plain rows.
     */
    protected UserInfoItemHolder createHolder(View view) {
        return new UserInfoItemHolder(view);
    }
}
