/*
 * State of the stand-in server: users, sessions, SDK tokens, sections, boards,
 * articles, favourites, pending uploads, mail, refers and messages, kept in memory and changed
 * only through the operations below; Pages renders every answer from it. The constructor builds
 * the seed through the same operations, so the seed obeys the same rules as later requests.
 *
 * Seed users (id / password):
 *   SYSOP / sysop      moderator of Test and Announce
 *   alice / alice123   mail (one unread), refers in reply, at and like, messages with bob,
 *                      friends bob and carol, favourites (Test, Linux, section 9, folder "1")
 *   bob   / bob123     friend alice, favourite Test
 *   carol / carol123
 * Seed boards: Test (section 0; 26 threads, one pinned; the newest active thread is "Hello world"
 * by alice with 12 replies), Announce (0), Tsinghua (1), Joke (2), Basketball (4), Linux (9),
 * Java (sub-section ProgramLang of 9), OldBoard (A, closed: posting is refused). bob's reply in
 * Linux is long (a build log) and carries a photo (JPEG with EXIF) and a file.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Store {

    static final String[] MAIL_BOXES = {"inbox", "outbox", "deleted"};
    static final String[] REFER_BOXES = {"reply", "at", "like"};
    private static final Pattern MENTION = Pattern.compile("@([a-zA-Z][a-zA-Z0-9_]{1,11})");

    static final class User {
        final String id;
        final String password;
        final String nick;
        final String gender;
        final boolean face;
        final long registered;
        String qq = "";
        String plans = "false";
        int logins;
        long lastLogin;
        String lastIp = "127.0.0.*";
        final Set<String> friends = new LinkedHashSet<>();
        /** Favourite folders by id; "0" is the root. */
        final Map<String, FavDir> favs = new LinkedHashMap<>();
        /** Mail boxes, oldest first: a mail's id is its index. */
        final Map<String, List<Mail>> mail = new HashMap<>();
        /** Refer boxes, oldest first: a refer's id is its index. */
        final Map<String, List<Refer>> refers = new HashMap<>();
        /** Uploads waiting for the next post (key: board in lower case) or message (key: msg). */
        final Map<String, List<Att>> pending = new HashMap<>();
        int nextFav = 1;

        User(String id, String password, String nick, String gender, boolean face, long registered) {
            this.id = id;
            this.password = password;
            this.nick = nick;
            this.gender = gender;
            this.face = face;
            this.registered = registered;
            favs.put("0", new FavDir("0", "收藏夹"));
        }

        List<Mail> mails(String box) {
            return mail.computeIfAbsent(box, k -> new ArrayList<>());
        }

        List<Refer> refers(String box) {
            return refers.computeIfAbsent(box, k -> new ArrayList<>());
        }
    }

    static final class FavDir {
        final String id;
        final String name;
        /** Entries as {type, id}: type is board, section or fav. */
        final List<String[]> items = new ArrayList<>();

        FavDir(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Section {
        final String id;
        final String name;
        final String parent;

        Section(String id, String name, String parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }
    }

    static final class Board {
        final String id;
        final String cn;
        final String section;
        final String bm;
        /** The board's number in the old pages (bbsdoc.php, bbsbfind.php, the archive). */
        final int bid;
        final boolean closed;

        Board(String id, String cn, String section, String bm, int bid, boolean closed) {
            this.id = id;
            this.cn = cn;
            this.section = section;
            this.bm = bm;
            this.bid = bid;
            this.closed = closed;
        }
    }

    static final class Article {
        final int id;
        final int gid;
        final int reid;
        final Board board;
        final String author;
        String title;
        String content;
        final long time;
        final String ip;
        boolean top;
        boolean digest;
        boolean mark;
        final List<Att> atts = new ArrayList<>();

        Article(int id, int gid, int reid, Board board, String author, String title, String content, long time,
                String ip) {
            this.id = id;
            this.gid = gid;
            this.reid = reid;
            this.board = board;
            this.author = author;
            this.title = title;
            this.content = content;
            this.time = time;
            this.ip = ip;
        }
    }

    static final class Att {
        final String name;
        final byte[] data;

        Att(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        boolean image() {
            return Binary.imageType(data) != null;
        }
    }

    static final class Mail {
        final String from;
        final String to;
        final String title;
        final String content;
        final long time;
        final String ip;
        boolean read;

        Mail(String from, String to, String title, String content, long time, String ip, boolean read) {
            this.from = from;
            this.to = to;
            this.title = title;
            this.content = content;
            this.time = time;
            this.ip = ip;
            this.read = read;
        }
    }

    static final class Refer {
        final String user;
        final Board board;
        final int rid;
        final String title;
        final long time;
        boolean read;

        Refer(String user, Board board, int rid, String title, long time) {
            this.user = user;
            this.board = board;
            this.rid = rid;
            this.title = title;
            this.time = time;
        }
    }

    static final class Msg {
        final int id;
        final String from;
        final String to;
        final String text;
        final long time;
        final String ip;
        final List<Att> atts;
        boolean read;
        /** Users who removed this conversation from their list. */
        final Set<String> removedBy = new HashSet<>();

        Msg(int id, String from, String to, String text, long time, String ip, List<Att> atts) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
            this.time = time;
            this.ip = ip;
            this.atts = atts;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Section> sections = new LinkedHashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    /** Every article of every board, in id order (ids grow with time). */
    final List<Article> articles = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    /** Session key (cookie UTMPKEY) to user id. */
    final Map<String, String> sessions = new HashMap<>();
    /** Session key to the board it last read, for the boards' online counters. */
    final Map<String, String> reading = new HashMap<>();
    /** SDK access token to {user id, expiry in ms}. */
    final Map<String, Object[]> tokens = new HashMap<>();
    /** The site's login limits (seed: none); tests set them with StubServer.set. */
    int capacity = Integer.MAX_VALUE;
    long loginInterval;
    final Set<String> bannedIps = new HashSet<>();
    private int nextArticle = 1000;
    private int nextMsg = 1;

    User user(String id) {
        return id == null ? null : users.get(id.toLowerCase(Locale.ROOT));
    }

    Board board(String id) {
        return id == null ? null : boards.get(id.toLowerCase(Locale.ROOT));
    }

    Section section(String id) {
        for (Section s : sections.values()) {
            if (s.id.equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }

    Article article(Board b, int id) {
        for (Article a : articles) {
            if (a.board == b && a.id == id) {
                return a;
            }
        }
        return null;
    }

    List<Article> thread(Board b, int gid) {
        return articles.stream().filter(a -> a.board == b && a.gid == gid).collect(Collectors.toList());
    }

    /** A board's threads (each as its articles in order), last active first. */
    List<List<Article>> threads(Board b) {
        Map<Integer, List<Article>> byGid = new LinkedHashMap<>();
        for (Article a : articles) {
            if (a.board == b) {
                byGid.computeIfAbsent(a.gid, k -> new ArrayList<>()).add(a);
            }
        }
        List<List<Article>> list = new ArrayList<>(byGid.values());
        list.sort(Comparator.comparingInt((List<Article> t) -> t.get(t.size() - 1).id).reversed());
        return list;
    }

    List<List<Article>> allThreads() {
        List<List<Article>> all = new ArrayList<>();
        for (Board b : boards.values()) {
            all.addAll(threads(b));
        }
        return all;
    }

    // ---- sessions and tokens

    String login(User u, String ip) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.id);
        u.logins++;
        u.lastLogin = System.currentTimeMillis();
        u.lastIp = ip;
        return key;
    }

    boolean online(User u) {
        return sessions.containsValue(u.id);
    }

    String token(User u, int seconds) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[]{u.id, System.currentTimeMillis() + seconds * 1000L + 7200000L});
        return token;
    }

    User tokenUser(String token) {
        Object[] t = tokens.get(token);
        return t == null || (Long) t[1] < System.currentTimeMillis() ? null : user((String) t[0]);
    }

    // ---- articles

    /**
     * A new thread (parent null) or a reply in the parent's thread. Takes the author's pending
     * uploads for this board, and leaves a reply refer for the parent's author and at refers for
     * every @user in the content.
     */
    Article post(User u, Board b, Article parent, String title, String content, String ip, long time) {
        int id = nextArticle++;
        Article a = new Article(id, parent == null ? id : parent.gid, parent == null ? id : parent.id, b, u.id,
                title, content, time, ip);
        List<Att> up = u.pending.remove(b.id.toLowerCase(Locale.ROOT));
        if (up != null) {
            a.atts.addAll(up);
        }
        articles.add(a);
        Set<String> told = new HashSet<>();
        told.add(u.id);
        if (parent != null && told.add(parent.author) && user(parent.author) != null) {
            user(parent.author).refers("reply").add(new Refer(u.id, b, id, title, time));
        }
        Matcher m = MENTION.matcher(content);
        while (m.find()) {
            User to = user(m.group(1));
            if (to != null && told.add(to.id)) {
                to.refers("at").add(new Refer(u.id, b, id, title, time));
            }
        }
        return a;
    }

    /** Deleting a thread's first post deletes the thread. */
    void delete(Article a) {
        if (a.id == a.gid) {
            articles.removeIf(x -> x.board == a.board && x.gid == a.gid);
        } else {
            articles.remove(a);
        }
    }

    int postCount(User u) {
        return (int) articles.stream().filter(a -> a.author.equals(u.id)).count();
    }

    // ---- mail and messages

    void mail(User from, User to, String title, String content, String ip, boolean backup, long time) {
        to.mails("inbox").add(new Mail(from.id, to.id, title, content, time, ip, false));
        if (backup) {
            from.mails("outbox").add(new Mail(from.id, to.id, title, content, time, ip, true));
        }
    }

    /** Removes a mail; later ids in the box move down by one. Out of deleted, it goes to deleted. */
    boolean deleteMail(User u, String box, int index) {
        List<Mail> list = u.mails(box);
        if (index < 0 || index >= list.size()) {
            return false;
        }
        Mail m = list.remove(index);
        if (!box.equals("deleted")) {
            u.mails("deleted").add(m);
        }
        return true;
    }

    Msg message(User from, User to, String text, String ip, long time) {
        List<Att> up = from.pending.remove("msg");
        Msg m = new Msg(nextMsg++, from.id, to.id, text, time, ip, up == null ? new ArrayList<>() : up);
        msgs.add(m);
        return m;
    }

    /** The messages between u and partner that u has not removed, oldest first. */
    List<Msg> conversation(User u, String partner) {
        return msgs.stream().filter(m -> !m.removedBy.contains(u.id)
                        && (m.from.equals(u.id) && m.to.equals(partner) || m.to.equals(u.id) && m.from.equals(partner)))
                .collect(Collectors.toList());
    }

    /** u's conversation partners, the one with the newest message first. */
    List<String> partners(User u) {
        List<String> list = new ArrayList<>();
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Msg m = msgs.get(i);
            String p = m.from.equals(u.id) ? m.to : m.to.equals(u.id) ? m.from : null;
            if (p != null && !m.removedBy.contains(u.id) && !list.contains(p)) {
                list.add(p);
            }
        }
        return list;
    }

    // ---- seed

    Store() {
        long now = System.currentTimeMillis();
        String[][] secs = {{"0", "社区管理"}, {"1", "国内院校"}, {"2", "休闲娱乐"}, {"3", "五湖四海"}, {"4", "游戏运动"},
                {"5", "社会信息"}, {"6", "知性感性"}, {"7", "文化人文"}, {"8", "学术科学"}, {"9", "电脑技术"},
                {"A", "关闭版面"}};
        for (String[] s : secs) {
            sections.put(s[0], new Section(s[0], s[1], null));
        }
        sections.put("ProgramLang", new Section("ProgramLang", "编程语言", "9"));
        String[][] bs = {{"Test", "测试", "0", "SYSOP"}, {"Announce", "站务公告", "0", "SYSOP"},
                {"Tsinghua", "清华大学", "1", "bob"}, {"Joke", "笑话连篇", "2", "carol"},
                {"Basketball", "篮球", "4", "bob"}, {"Linux", "Linux系统", "9", "alice"},
                {"Java", "Java语言", "ProgramLang", "alice"}, {"OldBoard", "旧版面", "A", "SYSOP"}};
        for (int i = 0; i < bs.length; i++) {
            boards.put(bs[i][0].toLowerCase(Locale.ROOT),
                    new Board(bs[i][0], bs[i][1], bs[i][2], bs[i][3], i + 1, bs[i][2].equals("A")));
        }
        long t = now - 31 * 3600000L;  // the seed runs up to about an hour ago
        User sysop = add(new User("SYSOP", "sysop", "站长", "m", false, t - 3000 * 86400000L));
        User alice = add(new User("alice", "alice123", "Alice", "f", true, t - 900 * 86400000L));
        User bob = add(new User("bob", "bob123", "Bob", "m", true, t - 600 * 86400000L));
        User carol = add(new User("carol", "carol123", "Carol", "f", false, t - 30 * 86400000L));
        alice.qq = "10001";
        alice.plans = "喜欢 Linux 和 Java。";
        User[] cast = {alice, bob, carol};
        String sig = "\n--来自微水木1.0";
        String ip = "10.0.0.*";
        long step = 3600000L;

        Board test = board("Test");
        Article rules = post(sysop, test, null, "[公告] 测试版版规", "本版用于测试，请勿灌水。\n违者删文。", ip, t);
        rules.top = true;
        for (int i = 1; i <= 24; i++) {
            t += step;
            User u = cast[i % 3];
            Article a = post(u, test, null, "测试主题 " + i, "这是第 " + i + " 个测试主题。" + sig, ip, t);
            a.digest = i % 6 == 0;
            a.mark = i % 8 == 0;
            if (i % 5 == 0) {
                t += step / 6;
                post(cast[(i + 1) % 3], test, a, "Re: 测试主题 " + i, "收到。" + sig, ip, t);
            }
        }
        t += step;
        Article hello = post(alice, test, null, "Hello world", "大家好，这里是 Test 版。\n欢迎回复。" + sig, ip, t);
        hello.digest = true;
        Article last = hello;
        for (int i = 1; i <= 12; i++) {
            t += step / 3;
            User u = i % 4 == 0 ? alice : i % 2 == 0 ? carol : bob;
            Article parent = i % 2 == 1 ? hello : last;
            String quote = "\n【 在 " + parent.author + " (" + user(parent.author).nick + ") 的大作中提到: 】\n: "
                    + parent.content.split("\n")[0];
            String text = i == 3 ? "@alice 来看看第 3 楼" : "第 " + i + " 楼回复";
            last = post(u, test, parent, "Re: Hello world", text + quote + sig, ip, t);
        }
        post(sysop, board("Announce"), null, "欢迎来到水木社区", "请先阅读各版版规。", ip, t - 40 * step);
        String[][] more = {{"Tsinghua", "bob", "图书馆开放时间", "周末也开放。"},
                {"Joke", "carol", "今天的笑话", "从前有座山。"}, {"Basketball", "bob", "周末打球", "有人一起吗？"},
                {"Linux", "alice", "内核编译问题", "make 报错了。"}, {"Java", "alice", "泛型问题", "List<String> 怎么用？"},
                {"OldBoard", "SYSOP", "本版已关闭", "只读。"}};
        for (String[] m : more) {
            Article a = post(user(m[1]), board(m[0]), null, m[2], m[3] + sig, ip, t - 30 * step);
            boolean linux = m[0].equals("Linux");
            Article re = post(m[1].equals("bob") ? alice : bob, board(m[0]), a, "Re: " + m[2], "顶一下。"
                    + (linux ? "我的编译日志：\n  CC      init/main.o\n  CC      init/version.o\n  CC      init/do_mounts.o\n"
                    + "  LD      init/built-in.o\n  CC      kernel/fork.o\n  CC      kernel/exit.o\n"
                    + "  LD      vmlinux.o\nmake: *** [vmlinux] Error 1" : "") + sig, ip, t - 29 * step);
            if (linux) {
                re.atts.add(new Att("screen.jpg", Binary.photo()));
                re.atts.add(new Att("make.log", "make: *** [vmlinux] Error 1\n".getBytes(StandardCharsets.UTF_8)));
            }
        }

        mail(sysop, alice, "欢迎加入水木社区", "欢迎你，alice！", ip, false, t - 50 * step);
        alice.mails("inbox").get(0).read = true;
        mail(bob, alice, "周末聚会", "周六晚上一起吃饭吧？" + sig, ip, true, t - 5 * step);
        mail(alice, bob, "Re: 周末聚会", "好的，不见不散。" + sig, ip, true, t - 4 * step);
        like(alice, bob, hello, 2, t - step);
        like(alice, carol, hello, 3, t - step / 2);
        message(bob, alice, "在吗？", ip, t - 3 * step).read = true;
        message(alice, bob, "在的", ip, t - 3 * step + 60000).read = true;
        message(bob, alice, "晚上一起吃饭", ip, t - 2 * step);
        message(carol, alice, "你好，我是 carol", ip, t - step);
        alice.friends.add("bob");
        alice.friends.add("carol");
        bob.friends.add("alice");
        FavDir root = alice.favs.get("0");
        root.items.add(new String[]{"board", "Test"});
        root.items.add(new String[]{"board", "Linux"});
        root.items.add(new String[]{"section", "9"});
        FavDir mine = new FavDir(String.valueOf(alice.nextFav++), "我的收藏");
        alice.favs.put(mine.id, mine);
        mine.items.add(new String[]{"board", "Joke"});
        root.items.add(new String[]{"fav", mine.id});
        bob.favs.get("0").items.add(new String[]{"board", "Test"});
    }

    private User add(User u) {
        users.put(u.id.toLowerCase(Locale.ROOT), u);
        return u;
    }

    /** Like entries come only from the server side; titles carry the score as "[+n]". */
    private void like(User to, User from, Article a, int score, long time) {
        to.refers("like").add(new Refer(from.id, a.board, a.id, "[+" + score + "]" + a.title, time));
    }
}
