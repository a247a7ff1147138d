/*
 * Parses a like notification whose title starts with a bracketed score, keeps that score apart
 * from the remaining title, and shows it again in the formatted title; fetching and read marking
 * come from Refer.
 */
package com.dortaza.weism.data.messages;

import com.dortaza.weism.data.posts.SingleBoard;

public class Like extends Refer {
    int score;

    public Like(String box, String id, String user, String title, long time, String board, String rid) {
        super(box, id, user, title, time, board, rid);
        // Runs after the superclass constructor, so title() already holds the raw title from the
        // server.
        parseTitle();
    }

    private void parseTitle() {
        // a leading "[...]" holds the score, followed by the real title
        String origin = title();
        // Example: "[+5] foo" gives pos 3, prefix "+5" and number "5", so score is 5 and the title
        // becomes " foo"; a title without "[" leaves the score at 0.
        if(origin.startsWith("[")){
            // remove color
            int pos = origin.indexOf("]");
            String prefix = origin.substring(1, pos);
            String number = prefix.replaceFirst(".*?m", "").replaceFirst("\\[m","");
            if(number.startsWith("+")){
                number = number.substring(1);
            }
            score = Integer.parseInt(number);
            setTitle(origin.substring(pos+1));
        } else {
            score = 0;
        }
    }

    @Override
    public boolean isReplyable() {
        return false;
    }

    @Override
    public String getFormattedTitle(){
        return String.format("[%d] %s", score, title());
    }

    @Override
    public CharSequence getFormattedContent(){
        return SingleBoard.linkify(board) + ": " +title();
    }

    @Override
    protected long fetch(int tag){
        return super.fetch(tag);
    }
}
