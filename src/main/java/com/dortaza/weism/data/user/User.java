/*
 * A forum user whose data is filled in by levels through StagingObject: the constructor records
 * LEVEL_ID, setUid raises it to LEVEL_UID and setProfile to LEVEL_PROFILE. fetch asks SmthHelper
 * for the user and passes the result to onFetch. The updateLeveled override copies uid, nick,
 * avatar, profile and gender from the fresh User it receives. The friends list is kept in place
 * and refilled by getFriends. Static helpers build mention text, choose comparators and detect the
 * guest account.
 */
package com.dortaza.weism.data.user;

import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class User extends StagingObject {

    public static final int LEVEL_ID = 1;
    public static final int LEVEL_UID = 2;
    public static final int LEVEL_PROFILE = 3;

    public static final String sInvalidID = "";
    public static final String sGuestID = "guest";
    public static final String sSystemID = "deliver";
    public static final String sSysopID = "SYSOP";

    public static final String ROOT_FAVORITES     = "_FAVORITES_";
    public static final String ROOT_CATEGORIES    = "_CATEGORIES_";
    public static final String ROOT_ALL           = "_ALL_";

    public static final int ORDER_SYSTEM  = 0;
    public static final int ORDER_ENGLISH  = 1;
    public static final int ORDER_CHINESE  = 2;
    public static final int ORDER_MAX  = 3;

    /**
     * Shared instance returned by getInvalidUser; since it has setters, every caller sees changes
     * made to it.
     */
    private static User sInvalidUser = new User(sInvalidID);

    private String                  id;
    private String                  uid;
    private String                  avatarUrl;
    private String                  nick;
    private String                  gender;
    private JSONObject              profile;
    private boolean                 invalid;
    private boolean                 isMyFriend;
    private List<User>              friends;


    public static User getInvalidUser() {
        return sInvalidUser;
    }

    public static String linkify(String userId) {
        return "@" + userId + " ";
    }

    public static String forwardify(String userId) {
        return "//@" + userId + ": ";
    }

    /**
     * Orders users by id only, not by nick or uid.
     */
    private static Comparator<User> sEnglishComparator = new Comparator<User>() {
        @Override
        public int compare(User user, User other) {
            return StringUtils.compareInEnglish(user.id(), other.id());
        }
    };

    public User(String id) {
        this.id = id;
        invalid = false;
        friends = new ArrayList<>();
        isMyFriend = false;
        update_(LEVEL_ID);
    }

    @Override
    public String toString() {
        // Shows the uid once the level reaches at least LEVEL_UID, and the id before that.
        return (level() >= LEVEL_UID) ? uid : id;
    }

    public String id() {
        return id;
    }

    public String uid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
        update_(LEVEL_UID);
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String avatarUrl() {
        return avatarUrl;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String nick() {
        return nick;
    }

    public void setProfile(JSONObject profile) {
        this.profile = profile;
        update_(LEVEL_PROFILE);
    }

    public JSONObject profile() {
        return profile;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String gender() {
        return gender;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean invalid() {
        return invalid;
    }

    public boolean isMyFriend() {
        return isMyFriend;
    }

    public void setIsMyFriend(boolean myFriend) {
        isMyFriend = myFriend;
    }

    @Override
    protected long fetch(final int level) {
        return SmthHelper.getInstance().getUser(id, new SmthHelper.SmthUserListener() {
            @Override
            public void onGetUserDone(long seq, Status status, User user) {
                // Only STATUS_NOT_EXISTS swaps in this object, flagged invalid, as the result;
                // other failures pass the listener's user through unchanged.
                if (status != Status.STATUS_OK) {
                    if (status == Status.STATUS_NOT_EXISTS) {
                        setInvalid(true);
                        user = User.this;
                    }
                }
                onFetch(seq, status, user);
            }
        });
    }

    @Override
    protected void updateUnLeveled(StagingObject fresh) {
        super.updateUnLeveled(fresh);
    }

    @Override
    protected void updateLeveled(StagingObject fresh) {
        super.updateLeveled(fresh);
        // The cast requires fresh to be a User; invalid, isMyFriend and friends are not copied.
        User f = (User)fresh;
        uid = f.uid;
        nick = f.nick;
        avatarUrl = f.avatarUrl;
        profile = f.profile;
        gender = f.gender;
    }

    public List<User> getFriends() {
        return friends;
    }

    public long getFriends(final FriendsInfoListener listener) {
        return SmthHelper.getInstance().getFriends(new SmthHelper.SmthFriendsListener() {
            @Override
            public void onGetFriendsDone(long seq, Status status, List<User> freshFriends) {
                // A null result keeps the previous friends, and the listener always receives this
                // object's own list, even when status reports a failure.
                if (freshFriends != null) {
                    friends.clear();
                    friends.addAll(freshFriends);
                }
                if (listener != null) {
                    listener.onFriendsUpdated(status, friends);
                }
            }
        });
    }

    public void logout() {
    }

    /**
     * ORDER_SYSTEM gets null; any other value, including ORDER_CHINESE and out-of-range styles,
     * gets the English comparator on id.
     */
    public static Comparator<User> getComparator(int style) {
        if (style == ORDER_SYSTEM) {
            return null;
        }
        return sEnglishComparator;
    }

    public static boolean isGuest(User user) {
        // Matches "guest" case-insensitively; a null id counts as not a guest.
        return user.id() != null && user.id().toLowerCase().equals(sGuestID.toLowerCase());
    }

    public interface FriendsInfoListener {
        void onFriendsUpdated(Status status, List<User> friends);
    }
}
