/*
 * Holds forum online counts and unread notification counters read from a session JSON object;
 * createFromJSON returns null instead of a partial object if any of its eight keys is missing or
 * has the wrong type.
 */
package com.dortaza.weism.data.smth;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo {
    public int forumTotalCount;
    public int forumUserCount;
    public int forumGuestCount;

    public boolean hasNewMail;

    public int newLikes;
    public int newReplies;
    public int newATs;
    public int newMsgs;

    public static SessionInfo createFromJSON(JSONObject json) {
        SessionInfo info = new SessionInfo();
        try {
            info.forumTotalCount = json.getInt("forum_totol_count");
            info.forumUserCount = json.getInt("forum_user_count");
            info.forumGuestCount = json.getInt("forum_guest_count");

            info.hasNewMail = json.getBoolean("new_mail");

            info.newLikes = json.getInt("new_like");
            info.newReplies = json.getInt("new_reply");
            info.newATs = json.getInt("new_at");
            info.newMsgs = json.getInt("new_msg");
        } catch (JSONException ex) {
            // A single failing field discards the whole result, so callers must handle null.
            info = null;
        }
        return info;
    }
}
