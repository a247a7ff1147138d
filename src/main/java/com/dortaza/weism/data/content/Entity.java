/*
 * Holds one post's display lines, raw lines, headers, images, attachments and quoted blocks, and
 * renders them into styled text. getFormatedContent caches that text and rebuilds it through
 * output only when the quote-style preference or the theme differs from the last render. output
 * trims trailing blank lines and colours lines that start with quote markers. It then appends the
 * first quoted block, either as a header with ': ' lines or as an inline '@user: ' mention. It
 * also snapshots a collapsed prefix at the eighth line break. Quote colours are read from
 * resources into static fields, with light and dark variants chosen by theme.
 */
package com.dortaza.weism.data.content;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.image.emotion.EmotionManager;
import com.dortaza.weism.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Entity {
    private static final String TAG = Entity.class.getSimpleName();
    public String version;
    // for display
    public String[] contents;
    public String[] raws;

    public String[] headers;
    public String tail;
    public String from;

    public List<Image> images;
    public List<Attach> attaches;

    public boolean hasEmotion;
    public boolean noFormat; //  不解析
    /**
     * Quoted blocks; output only ever renders the first one.
     */
    List<Referred> refers;
    /**
     * lastPos is the builder length after the latest line break, and lines counts those breaks;
     * output resets both before rendering.
     */
    private int lastPos;
    private int lines;
    /**
     * Short prefix of the last render, left null when the render has fewer than eight line breaks.
     */
    private SpannableStringBuilder collapseContent;
    /**
     * Quote style and theme of the last render; while null, getFormatedContent counts them as
     * unchanged.
     */
    Boolean currentOutputMode;
    Integer currentTheme;
    /**
     * Set by initColor so that later colour lookups skip the resource reads.
     */
    private static boolean colorInited;
    private static int referColor;
    private static int referColorDark;
    private static int refererColor;
    private static int refererColorDark;

    private static int getReferColor() {
        if (!colorInited) {
            initColor();
        }
        // Theme 0 selects the light colour; any other value selects the dark one.
        return App.preferences().getTheme() == 0 ? referColor : referColorDark;
    }

    private static int getRefererColor() {
        if (!colorInited) {
            initColor();
            colorInited = true;
        }
        return App.preferences().getTheme() == 0 ? refererColor
                : refererColorDark;
    }

    private static void initColor() {
        referColor = App.getCurrentApplication().getResources().getColor(R.color.refer);
        referColorDark = App.getCurrentApplication().getResources().getColor(R.color.refer_dark);
        refererColor = App.getCurrentApplication().getResources().getColor(R.color.referer);
        refererColorDark = App.getCurrentApplication().getResources().getColor(R.color.referer_dark);
        colorInited = true;

    }

    /**
     * Reads a string resource and goes through the single-string constructor, so the entity is
     * also flagged noFormat.
     */
    public Entity(int content_id) {
        this(App.getCurrentApplication().getString(content_id));
    }


    public Entity(String content) {
        this(new String[]{content}, (String) null);
        noFormat = true;
    }

    public Entity(String[] contents) {
        this(contents, (String) null);
    }

    public Entity(String[] contents, String from) {
        this(contents, from, null);
    }

    public Entity(String[] contents, List<Image> images) {
        this(contents, null, null, images, null);
    }

    public Entity(String[] contents, String from, String tail) {
        this(contents, from, tail, null);
    }

    public Entity(String[] contents, String from, String tail, List<Image> images) {
        this(contents, from, tail, images, null);
    }

    public Entity(String[] contents, String from, String tail, List<Image> images,
            List<Referred> refers) {
        init(contents, from, tail, images, refers);
    }

    /**
     * Appends the headers with a blank line after them, then the raw lines, each ending in a
     * newline. It returns the whole builder, including any text already in sb. For example,
     * headers {"H"} and raws {"a","b"} give "H\n\na\nb\n".
     */
    public String provideForwardableContent(StringBuilder sb) {
        if (headers != null) {
            for (String s : headers) {
                sb.append(s).append("\n");
            }
            sb.append("\n");
        }
        if (raws != null) {
            for (String s : raws) {
                sb.append(s).append("\n");
            }
        }
        return sb.toString();
    }

    private void init(String[] contents, String from, String tail, List<Image> images,
            List<Referred> refers) {
        this.contents = contents;
        this.from = from;
        this.tail = tail;
        this.refers = refers;
        this.images = images;
        formatedContent = null;
        rawContent = null;

        // raws starts as the same array as contents; setRaws can later point it at different
        // lines.
        this.raws = contents;
    }

    CharSequence rawContent;

    /**
     * The joined text is cached on the first call, so it reflects raws as they were at that time.
     */
    CharSequence getRawContent() {
        if (rawContent == null) {
            rawContent = StringUtils.join("\n", raws);
        }
        return rawContent;
    }

    public void setRaws(String[] contents) {
        this.raws = contents;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    /**
     * Creates the list on first use; duplicates are kept.
     */
    public void addRefers(Collection<Referred> refers) {
        if (this.refers == null)
            this.refers = new ArrayList<Referred>();

        this.refers.addAll(refers);
    }

    void addRefer(Referred refer) {
        if (refers == null)
            refers = new ArrayList<Referred>();
        refers.add(refer);
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public void addImage(Image image) {
        if (images == null) {
            images = new ArrayList<Image>();
        }
        images.add(image);
    }

    public void setAttaches(List<Attach> attaches) {
        this.attaches = attaches;
    }

    /**
     * One quoted block: the author, an optional nick, and the quoted lines in order.
     */
    public static class Referred {
        String user, nick;
        List<String> contents;
        String formatedContent;

        public Referred(String user, String nick) {
            this.user = user;
            this.nick = nick;
            this.contents = new ArrayList<String>();
            formatedContent = null;
        }

        public void addContent(String content) {
            contents.add(content);
        }

        private static String referify(String user) {
            return "@" + user + ": ";
        }

        /**
         * Header line for quote mode; the nick in parentheses appears only when it is non-null.
         */
        private String getUserLine() {
            if (nick != null)
                return String.format("【 在 @%s (%s) 的大作中提到: 】", user, nick);
            else
                return String.format("【 在 @%s 的大作中提到: 】", user);
        }
    }

    CharSequence formatedContent;

    private CharSequence getColorLine(String line, int color) {
        SpannableStringBuilder sb = new SpannableStringBuilder(line);
        sb.setSpan(new ForegroundColorSpan(color), 0, line.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * lastPos is updated only after the check, so the snapshot ends at the break before this one.
     */
    private void addNewLineAndCheckCollapse(SpannableStringBuilder sb) {
        sb.append("\n");
        lines++;
        // collapsed content keeps the text before the 8th line break
        if (lines == 8) {
            // For lines A to H, each followed by a break, the eighth break copies up to just after
            // the seventh break: A through G are kept and H is dropped.
            collapseContent = new SpannableStringBuilder(sb, 0, lastPos);
        }
        lastPos = sb.length();
    }

    /**
     * Counters restart at zero because collapse detection counts breaks from the start of this
     * render.
     */
    private CharSequence output(Reply post, boolean asQuote) {
        lines = 0;
        lastPos = 0;
        currentOutputMode = asQuote;
        currentTheme = App.preferences().getTheme();

        // When the first quoted block has the same user as the replied-to post, and that post's
        // first line starts with the block's first line, simpleRefer is set and the quote block is
        // not appended.
        boolean simpleRefer = false;
        if (post != null && refers != null && refers.size() > 0) {
            String user = post.user();
            Entity entity = post.entity();
            if (user != null && entity != null && entity.contents != null
                    && entity.contents.length > 0) {
                String firstline = entity.contents[0];
                Referred ref = refers.get(0);
                if (ref.user.equals(user) && ref.contents.size() > 0) {
                    String refFirstLine = ref.contents.get(0);
                    if (firstline.startsWith(refFirstLine))
                        simpleRefer = true;
                }
            }
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Walks back past lines that are blank after strip. cut ends at the last kept index, or -1
        // when every line is blank or contents is empty; then no body lines are rendered.
        int cut = contents.length - 1;
        while (cut >= 0) {
            String line = StringUtils.strip(contents[cut]);
            if (line.length() == 0)
                cut--;
            else
                break;
        }
        for (int i = 0; i < cut + 1; i++) {
            String line = contents[i];
            // A colour of 0 leaves the line without a span.
            int color = 0;
            if (line.length() > 0) {
                if (line.charAt(0) == '【')
                    color = getRefererColor();
                else if (line.charAt(0) == ':')
                    color = getReferColor();
            }
            if (color != 0) {
                sb.append(getColorLine(line, color));
            } else {
                sb.append(line);
            }
            // No break follows the last kept line, so the body has no trailing newline.
            if (i < cut) {
                addNewLineAndCheckCollapse(sb);
            }
        }
        // append refers

        boolean first;
        if (!simpleRefer && refers != null && !refers.isEmpty()) {
            String refer_or_forward = ": ";
            int refererColor = getRefererColor();
            int referColor = getReferColor();
            Referred firstRef = refers.get(0);
            // The break between the body and the quote block also counts toward collapse.
            addNewLineAndCheckCollapse(sb);

            int newLength;
            // Quote mode starts the colour span after its header line. Inline mode starts it
            // before the '@user: ' prefix, so the prefix is coloured too.
            if (asQuote) {
                sb.append(getColorLine(firstRef.getUserLine(), refererColor));
                newLength = sb.length();
            } else {
                newLength = sb.length();
                sb.append(Referred.referify(firstRef.user));
            }
            first = true;

            for (String line : firstRef.contents) {
                // For user "u" with lines "x" and "y", inline mode gives "@u: x\ny", while quote
                // mode gives the header followed by "\n: x\n: y".
                if (!first || asQuote)
                    addNewLineAndCheckCollapse(sb);
                first = false;
                if (asQuote)
                    sb.append(refer_or_forward);
                sb.append(line);
            }

            sb.setSpan(new ForegroundColorSpan(referColor), newLength, sb.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (hasEmotion) {
            // The collapsed copy is a separate builder, so emotions must be applied to it on its
            // own.
            if (collapseContent != null)
                EmotionManager.getInstance().applyEmotions(collapseContent);
            EmotionManager.getInstance().applyEmotions(sb);
        }

        return sb;
    }

    /**
     * The post argument only matters when a render actually runs; a cached result is returned
     * regardless of which post is passed.
     */
    public CharSequence getFormatedContent(Reply post) {
        boolean asQuote = App.preferences().getNormalRefer();
        int theme = App.preferences().getTheme();
        // && binds tighter than ||, so each setting is compared only once a previous render has
        // recorded it.
        if (currentOutputMode != null && asQuote != currentOutputMode
                || currentTheme != null && theme != currentTheme) {
            // output mode or theme changed
            formatedContent = null;
            collapseContent = null;
        }
        if (formatedContent == null) {
            formatedContent = output(post, asQuote);
        }
        return formatedContent;
    }

    public CharSequence getCollapseContent() {
        return collapseContent;
    }

    public String[] headers() {
        return headers;
    }
}
