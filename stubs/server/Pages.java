/*
 * Pages of the stand-in server: routes each request by Host and path, applies it to the
 * Store and renders the answer in the markup or JSON the app's parsers read (shared/SERVER.md;
 * the regexes of SmthParser, SiteParser and IPDBHelper decide). Hosts: www., m., ar., att.,
 * images. and open. of vallanex.net, www.boardindex.example, download.example,
 * www.updates.example, www.homesite.example, ds.api./rec.api.baifendian.com, www.app-home.example.
 */
package stubs.server;

import static stubs.server.StubServer.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.server.Store.Article;
import stubs.server.Store.Att;
import stubs.server.Store.Board;
import stubs.server.Store.FavDir;
import stubs.server.Store.Mail;
import stubs.server.Store.Msg;
import stubs.server.Store.Refer;
import stubs.server.Store.Section;
import stubs.server.Store.User;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

/**
 * Answers each request for the imitated hosts. route first handles the two hooks on the server's
 * own address, which replace the Store or tune its capacity, login interval and banned IPs. It
 * then picks a handler by host and, inside that handler, by testing the path against one regex
 * after another, returning null when nothing matches. Each at call compiles a pattern and keeps
 * its matcher in the shared field m, so g reads the groups of the latest at call and must be used
 * before the next one. Handlers find the signed-in user through the UTMPKEY cookie and the Store's
 * sessions, read or change the Store, and answer with JSON built from the ok or err maps, HTML or
 * GBK pages from page or errorPage, or bytes from Binary.
 */
final class Pages {

    private static final long DAY = 86400000L;
    private static final String NOT_LOGGED_IN = "您未登录,请登录后继续操作";
    private static final String NO_ARTICLE = "指定的文章不存在或链接错误";
    private static final String NO_BOARD = "错误的讨论区";
    /** The version the manifest declares: the update check answers that nothing newer exists. */
    private static final String APP_VERSION = "1.0";
    private static final String[][] FRIEND_LINKS = {{"1", "水木社区", "http://www.vallanex.net/", "水木社区的网页版"},
            {"2", "微水木主页", "http://www.app-home.example/app", "微水木的介绍与下载"}};

    private Store store;
    private Matcher m;

    Pages(Store store) {
        this.store = store;
    }

    Resp route(Req r) {
        // Tests start each case from the seed: StubServer.reset().
        if (r.host.equals(StubServer.ADDRESS) && at(r, "/stubs/reset")) {
            store = new Store();
            return Resp.text("reset");
        }
        if (r.host.equals(StubServer.ADDRESS) && at(r, "/stubs/set")) {
            store.capacity = r.page("capacity", store.capacity);
            store.loginInterval = r.page("interval", (int) store.loginInterval);
            if (!r.q("ban").isEmpty()) {
                store.bannedIps.add(r.q("ban"));
            }
            return Resp.text("set");
        }
        switch (r.host) {
            case "www.vallanex.net":
                return www(r);
            case "m.vallanex.net":
                return mobile(r);
            case "ar.vallanex.net":
                return archive(r);
            case "att.vallanex.net":
                return at(r, "/nForum/att/.*") ? attachment(r) : null;
            case "images.vallanex.net":
                if (at(r, "/nForum/uploadFace/\\w/(\\w+)\\.png") && store.user(g(1)) != null
                        && store.user(g(1)).face) {
                    return Resp.bytes("image/png", Binary.picture(store.user(g(1)).id));
                }
                return null;
            case "open.vallanex.net":
                return sdk(r);
            case "www.boardindex.example":
                return at(r, "/boards\\.php") ? boardIndex() : null;
            case "download.example":
                return at(r, "/qqwry\\.php") ? Resp.bytes("application/zip", Binary.ipDatabaseZip()) : null;
            case "www.updates.example":
                return at(r, "/latest\\.php") ? latest() : null;
            case "www.homesite.example":
                if (at(r, "/app/icon/(\\w+)\\.png")) {
                    return Resp.bytes("image/png", Binary.picture(g(1)));
                }
                return at(r, "/app/friendlinks\\.json") ? friendLinks() : null;
            case "ds.api.baifendian.com":
                return at(r, "/2\\.0/AddItem\\.do") ? Resp.text("[0]") : null;
            case "rec.api.baifendian.com":
                return at(r, "/2\\.0/P\\.do") ? related(r) : null;
            case "www.app-home.example":
                return at(r, "/app(/privacy)?/?") ? Resp.html(page("微水木", "<p>微水木: 水木社区的 Android 客户端。"
                        + (g(1) == null ? "" : "本应用只在本机保存你的登录信息。") + "</p>")) : null;
            default:
                return null;
        }
    }

    private boolean at(Req r, String regex) {
        m = Pattern.compile(regex).matcher(r.path);
        return m.matches();
    }

    private String g(int i) {
        return m.group(i);
    }

    // ---------------------------------------------------------------- www.vallanex.net

    private Resp www(Req r) {
        if (at(r, "/nForum/user/ajax_login\\.json")) {
            User u = store.user(r.f("id"));
            if (store.bannedIps.contains(r.ip)) {
                return err("您所使用的IP已被本站禁用");
            }
            if (u == null || !u.password.equals(r.f("passwd"))) {
                return err("您的用户名并不存在，或者您的密码错误");
            }
            if (System.currentTimeMillis() - u.lastLogin < store.loginInterval) {
                return err("请勿频繁登录");
            }
            if (!store.online(u) && store.sessions.values().stream().distinct().count() >= store.capacity) {
                return err("系统在线人数已达上限，请稍后再访问本站");
            }
            String key = store.login(u, r.ip);
            Map<String, Object> o = ok();
            o.putAll(user(u));
            return Resp.json(o).cookie("UTMPUSERID", u.id, 365 * DAY).cookie("UTMPKEY", key, 365 * DAY);
        } else if (at(r, "/nForum/user/ajax_session\\.json")) {
            return session(me(r));
        } else if (at(r, "/nForum/user/query/(\\w+)\\.json")) {
            User u = store.user(g(1));
            if (u == null) {
                return err("未知的论坛ID");
            }
            Map<String, Object> o = ok();
            o.putAll(user(u));
            return Resp.json(o);
        } else if (at(r, "/nForum/section/([\\w.%]+)")) {
            return section(g(1));
        } else if (at(r, "/nForum/fav/op/(\\w+)\\.json")) {
            return favOp(r, g(1));
        } else if (at(r, "/nForum/fav/(\\w+)\\.json")) {
            return favList(r, g(1));
        } else if (at(r, "/nForum/article/([\\w.%]+)/ajax_(single|delete|forward|edit)/(\\d+)\\.json")) {
            return articleJson(r, g(2), store.board(g(1)), Integer.parseInt(g(3)));
        } else if (at(r, "/nForum/article/([\\w.%]+)/ajax_post\\.json")) {
            String why = send(r, g(1), r.f("id").isEmpty() || r.f("id").equals("0") ? null : r.f("id"), false);
            return why == null ? Resp.json(ok()) : err(why);
        } else if (at(r, "/nForum/att/msg/ajax_delete\\.json")) {
            User u = me(r);
            if (u == null) {
                return err(NOT_LOGGED_IN);
            }
            List<Att> up = u.pending.get("msg");
            return up != null && up.removeIf(a -> a.name.equals(r.q("name"))) ? Resp.json(ok()) : err("附件不存在");
        } else if (at(r, "/nForum/att/([\\w.%]+)/ajax_add\\.json")) {
            return upload(r, g(1).toLowerCase(Locale.ROOT));
        } else if (at(r, "/nForum/att/.*")) {
            return attachment(r);
        } else if (at(r, "/nForum/mail/(\\w+)/ajax_delete\\.json")) {
            return boxDelete(r, g(1), true);
        } else if (at(r, "/nForum/mail/(\\w+)/ajax_forward/(\\d+)\\.json")) {
            return mailForward(r, g(1), Integer.parseInt(g(2)));
        } else if (at(r, "/nForum/mail/(\\w+)/ajax_send\\.json")) {
            String why = sendMail(r);
            return why == null ? Resp.json(ok()) : err(why);
        } else if (at(r, "/nForum/mail/(\\w+)/(\\d+)\\.json")) {
            return mailRead(r, g(1), Integer.parseInt(g(2)));
        } else if (at(r, "/nForum/mail/(\\w+)")) {
            return mailList(r, g(1));
        } else if (at(r, "/nForum/refer/(\\w+)/ajax_read\\.json")) {
            return referRead(r, g(1));
        } else if (at(r, "/nForum/refer/(\\w+)/ajax_delete\\.json")) {
            return boxDelete(r, g(1), false);
        } else if (at(r, "/nForum/refer/(\\w+)")) {
            return referList(r, g(1));
        } else if (at(r, "/nForum/msg/?")) {
            return msgList(r);
        } else if (at(r, "/nForum/msg/(\\w+)/ajax_(send|remove|forward)\\.json")) {
            return msgAction(r, g(1), g(2));
        } else if (at(r, "/nForum/friend/ajax_(list|add|delete)\\.json")) {
            return friends(r, g(1));
        } else if (at(r, "/mainpage\\.html")) {
            return allHot();
        } else if (at(r, "/bbsdoc\\.php")) {
            return ordered(r);
        } else if (at(r, "/bbsbfind\\.php")) {
            return titleSearch(r);
        }
        return null;
    }

    private User me(Req r) {
        String key = r.cookies.get("UTMPKEY");
        return key == null ? null : store.user(store.sessions.get(key));
    }

    private Resp session(User u) {
        Map<String, Object> o = ok();
        if (u == null) {
            o.putAll(obj("id", "guest", "user_name", "guest", "face_url", "", "gender", "m", "is_login", false));
        } else {
            o.putAll(user(u));
            o.put("is_login", true);
        }
        int online = (int) store.sessions.values().stream().distinct().count();
        o.putAll(obj("forum_totol_count", online, "forum_user_count", online, "forum_guest_count", 0,
                "new_mail", u != null && u.mails("inbox").stream().anyMatch(x -> !x.read),
                "full_mail", false, "new_like", unread(u, "like"), "new_reply", unread(u, "reply"),
                "new_at", unread(u, "at"),
                "new_msg", u == null ? 0 : (int) store.msgs.stream().filter(x -> x.to.equals(u.id) && !x.read
                        && !x.removedBy.contains(u.id)).count()));
        return Resp.json(o);
    }

    private int unread(User u, String box) {
        return u == null ? 0 : (int) u.refers(box).stream().filter(x -> !x.read).count();
    }

    private Map<String, Object> user(User u) {
        long now = System.currentTimeMillis();
        int life = (int) ((now - u.registered) / DAY);
        boolean online = store.online(u);
        int posts = store.postCount(u);
        return obj("id", u.id, "user_name", u.nick, "face_url", face(u), "face_width", 48, "face_height", 48,
                "gender", u.gender, "astro", "", "life", life, "lifelevel", life > 365 ? "老站友" : "新手上路",
                "qq", u.qq, "msn", "", "home_page", "", "level", u.id.equals("SYSOP") ? "站长" : "用户",
                "is_online", online, "post_count", posts, "last_login_time",
                (u.lastLogin == 0 ? u.registered : u.lastLogin) / 1000, "last_login_ip", u.lastIp,
                "is_hide", false, "is_register", true, "first_login_time", u.registered / 1000,
                "login_count", u.logins, "is_admin", u.id.equals("SYSOP"), "stay_count", u.logins * 1800,
                "score_user", posts * 10, "status", online ? "<span class=\"c-online\">目前在站上</span>" : "目前不在站上",
                "plans", u.plans);
    }

    private static String face(User u) {
        return u.face ? "http://images.vallanex.net/nForum/uploadFace/" + u.id.toUpperCase(Locale.ROOT).charAt(0)
                + "/" + u.id + ".png" : "";
    }

    private Resp section(String id) {
        StringBuilder sb = new StringBuilder("<table class=\"board-list corner\"><tbody>\n");
        for (Section s : store.sections.values()) {
            if (id.equalsIgnoreCase(s.parent)) {
                sb.append("<tr><td class=\"title_1\"><a href=\"/nForum/section/").append(s.id).append("\">")
                        .append(esc(s.name)).append("</a><br />").append(s.id).append("</td><td class=\"title_2\">[二级目录]"
                        + "</td><td class=\"title_3\">&nbsp;</td><td class=\"title_4 middle c-num\">&nbsp;</td>"
                        + "<td class=\"title_5 middle c-num\">&nbsp;</td></tr>\n");
            }
        }
        for (Board b : store.boards.values()) {
            if (!b.section.equalsIgnoreCase(id)) {
                continue;
            }
            List<Article> last = lastThread(b);
            sb.append("<tr><td class=\"title_1\"><a href=\"/nForum/board/").append(b.id).append("\">")
                    .append(esc(b.cn)).append("</a><br />").append(b.id).append("</td><td class=\"title_2\"><a href="
                    + "\"/nForum/user/query/").append(b.bm).append("\">").append(b.bm).append("</a></td><td class=\"title_3\">");
            if (last == null) {
                sb.append("&nbsp;");
            } else {
                Article l = last.get(last.size() - 1);
                sb.append("<a href=\"/nForum/article/").append(b.id).append('/').append(l.gid).append("\">")
                        .append(esc(last.get(0).title)).append("</a> ").append(l.author).append(' ').append(time(l.time));
            }
            sb.append("</td><td class=\"title_4 middle c-num\">").append(online(b))
                    .append("</td><td class=\"title_5 middle c-num\">").append(today(b)).append("</td></tr>\n");
        }
        Section s = store.section(id);
        return Resp.html(page(s == null ? "分区" : s.name, sb + "</tbody></table>"));
    }

    private Resp favList(Req r, String dir) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        FavDir d = u.favs.get(dir);
        if (d == null) {
            return err("指定的收藏夹不存在");
        }
        List<Object> list = new ArrayList<>();
        for (String[] item : d.items) {
            if (item[0].equals("board") && store.board(item[1]) != null) {
                Board b = store.board(item[1]);
                Map<String, Object> o = obj("name", b.id, "description", b.cn, "type", "board", "section", b.section,
                        "manager", b.bm, "user_online_count", online(b), "post_today_count", today(b));
                List<Article> last = lastThread(b);
                if (last != null) {
                    Article l = last.get(last.size() - 1);
                    o.put("last", obj("id", l.gid, "title", last.get(0).title, "owner", l.author, "date", time(l.time)));
                }
                list.add(o);
            } else if (item[0].equals("section") && store.section(item[1]) != null) {
                list.add(obj("name", item[1], "description", store.section(item[1]).name, "type", "section"));
            } else if (item[0].equals("fav") && u.favs.containsKey(item[1])) {
                list.add(obj("name", item[1], "description", u.favs.get(item[1]).name, "type", "fav"));
            }
        }
        return Resp.json(list);
    }

    /** ac: ab/db add or delete a board, ad/dd add or delete a folder; v: board id or folder name. */
    private Resp favOp(Req r, String dir) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        FavDir d = u.favs.get(dir);
        String ac = r.f("ac");
        String v = r.f("v");
        if (d == null) {
            return err("指定的收藏夹不存在");
        }
        if (ac.equals("ab") || ac.equals("db")) {
            Board b = store.board(v);
            if (b == null) {
                return err("指定的版面不存在");
            }
            boolean had = d.items.stream().anyMatch(i -> i[0].equals("board") && i[1].equals(b.id));
            if (had == ac.equals("ab")) {
                return err(had ? "该版面已在收藏夹中" : "该版面不在收藏夹中");
            } else if (had) {
                d.items.removeIf(i -> i[0].equals("board") && i[1].equals(b.id));
            } else {
                d.items.add(new String[]{"board", b.id});
            }
            return Resp.json(ok());
        } else if (ac.equals("ad")) {
            FavDir sub = new FavDir(String.valueOf(u.nextFav++), v);
            u.favs.put(sub.id, sub);
            d.items.add(new String[]{"fav", sub.id});
            return Resp.json(ok());
        } else if (ac.equals("dd")) {
            for (String[] i : d.items) {
                if (i[0].equals("fav") && (i[1].equals(v) || u.favs.get(i[1]).name.equals(v))) {
                    d.items.remove(i);
                    u.favs.remove(i[1]);
                    return Resp.json(ok());
                }
            }
            return err("指定的收藏夹不存在");
        }
        return err("错误的操作");
    }

    /** ajax_single, ajax_delete, ajax_forward and ajax_edit of one article. */
    private Resp articleJson(Req r, String op, Board b, int id) {
        Article a = b == null ? null : store.article(b, id);
        if (a == null) {
            return err(NO_ARTICLE);
        }
        if (op.equals("single")) {
            Map<String, Object> o = ok();
            User author = store.user(a.author);
            o.putAll(obj("id", a.id, "group_id", a.gid, "reply_id", a.reid, "title", a.title, "board_name", b.id,
                    "user", author == null ? a.author : user(author), "post_time", a.time / 1000, "is_top", a.top,
                    "is_subject", a.id == a.gid, "has_attachment", !a.atts.isEmpty(), "content", forumBody(a)));
            return Resp.json(o);
        }
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        if (op.equals("forward")) {
            String target = r.f("target");
            if (target.contains("@")) {
                return Resp.json(ok());  // an outside address: nothing to deliver here
            }
            User to = store.user(target);
            if (to == null) {
                return err("未知的论坛ID");
            }
            boolean all = r.f("threads").equals("on");
            StringBuilder text = new StringBuilder();
            for (Article x : all ? store.thread(b, a.gid) : List.of(a)) {
                text.append("【 以下文字转载自 ").append(b.id).append(" 讨论区 】\n发信人: ").append(x.author)
                        .append(", 信区: ").append(b.id).append("\n标  题: ").append(x.title).append("\n\n")
                        .append(x.content).append("\n\n");
            }
            store.mail(u, to, (all ? "[合集] " : "[转载] ") + a.title, text.toString().trim(), r.ip, false,
                    System.currentTimeMillis());
            return Resp.json(ok());
        }
        if (!u.id.equals(a.author) && !u.id.equals(b.bm) && !u.id.equals("SYSOP")) {
            return err(op.equals("delete") ? "您无权删除该文" : "您无权修改该文");
        }
        if (op.equals("delete")) {
            store.delete(a);
        } else {
            a.title = line(r.f("subject"), a.title);
            a.content = r.f("content");
        }
        return Resp.json(ok());
    }

    private Resp upload(Req r, String box) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        if (!box.equals("msg") && store.board(box) == null) {
            return err("指定的版面不存在");
        }
        List<Att> up = u.pending.computeIfAbsent(box, k -> new ArrayList<>());
        String name = r.q("name").isEmpty() ? "upload" + (up.size() + 1) : r.q("name");
        up.add(new Att(name, r.body));
        Map<String, Object> o = ok();
        o.putAll(obj("no", up.size(), "name", name, "size", r.body.length));
        return Resp.json(o);
    }

    /** /nForum/att/<board>/<id>/<n> and /nForum/att/msg/<message>/<n>, with /middle and /small thumbnails. */
    private Resp attachment(Req r) {
        Att att = null;
        if (at(r, "/nForum/att/msg/(\\d+)/(\\d+)(/\\w+)?")) {
            int id = Integer.parseInt(g(1));
            for (Msg x : store.msgs) {
                if (x.id == id) {
                    att = nth(x.atts, g(2));
                }
            }
        } else if (at(r, "/nForum/att/([\\w.%]+)/(\\d+)/(\\d+)(/\\w+)?")) {
            Board b = store.board(g(1));
            Article a = b == null ? null : store.article(b, Integer.parseInt(g(2)));
            att = a == null ? null : nth(a.atts, g(3));
        }
        if (att == null) {
            return Resp.html(errorPage("指定的附件不存在")).status(404);
        }
        String type = Binary.imageType(att.data);
        return Resp.bytes(type == null ? "application/octet-stream" : type, att.data);
    }

    private static Att nth(List<Att> atts, String n) {
        int i = Integer.parseInt(n);
        return i >= 1 && i <= atts.size() ? atts.get(i - 1) : null;
    }

    // ---- mail, refers, messages, friends

    private static boolean mailBox(String box) {
        return List.of(Store.MAIL_BOXES).contains(box);
    }

    private static boolean referBox(String box) {
        return List.of(Store.REFER_BOXES).contains(box);
    }

    private Resp mailList(Req r, String box) {
        User u = me(r);
        if (u == null) {
            return Resp.html(errorPage(NOT_LOGGED_IN));
        }
        if (!mailBox(box)) {
            return Resp.html(errorPage("未指定版面或链接错误"));
        }
        List<Mail> list = u.mails(box);
        StringBuilder sb = new StringBuilder("<table class=\"m-table\"><tbody>\n");
        for (int i : newestFirst(list.size(), r.page("p", 1), 20)) {
            Mail x = list.get(i);
            String who = box.equals("outbox") ? x.to : x.from;
            sb.append("<tr").append(x.read ? "" : " class=\"no-read\"").append("><td class=\"title_1\"><input type=\""
                    + "checkbox\" name=\"m_").append(i).append("\" class=\"mail-item\" /></td><td class=\"title_2\"><a href=\""
                    + "/nForum/user/query/").append(who).append("\">").append(who).append("</a></td><td class=\"title_3\">"
                    + "<a href=\"/nForum/mail/").append(box).append('/').append(i).append(".json\" class=\"mail-detail\">")
                    .append(esc(x.title)).append("</a></td><td class=\"title_4\">").append(time(x.time)).append("</td></tr>\n");
        }
        return Resp.html(page("信箱", sb + "</tbody></table>" + pager(r.page("p", 1), list.size(), 20)));
    }

    private Resp mailRead(Req r, String box, int id) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        List<Mail> list = mailBox(box) ? u.mails(box) : List.of();
        if (id < 0 || id >= list.size()) {
            return err(NO_ARTICLE);
        }
        Mail x = list.get(id);
        x.read = true;
        User from = store.user(x.from);
        String content = x.content.startsWith("与 ") ? br(x.content)
                : "寄信人: " + x.from + " (" + esc(from == null ? x.from : from.nick) + ")<br />标&nbsp;&nbsp;题: "
                + esc(x.title) + "<br />发信站: 水木社区 (" + ctime(x.time) + ")<br />来&nbsp;&nbsp;源: " + x.ip
                + "&nbsp;&nbsp;<br /><br />" + br(x.content);
        Map<String, Object> o = ok();
        o.putAll(obj("num", id, "title", x.title, "is_read", true, "post_time", x.time / 1000, "sender", x.from,
                "user", from == null ? x.from : user(from), "content", content));
        return Resp.json(o);
    }

    /** Deletes the m_<id> entries of a mail or refer box, highest id first, so the others keep theirs. */
    private Resp boxDelete(Req r, String box, boolean mail) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        if (mail ? !mailBox(box) : !referBox(box)) {
            return err("未指定版面或链接错误");
        }
        List<Integer> ids = new ArrayList<>();
        for (String key : r.form.keySet()) {
            if (key.matches("m_\\d+")) {
                ids.add(Integer.parseInt(key.substring(2)));
            }
        }
        ids.sort(Comparator.reverseOrder());
        int done = 0;
        for (int id : ids) {
            if (mail ? store.deleteMail(u, box, id) : id < u.refers(box).size() && u.refers(box).remove(id) != null) {
                done++;
            }
        }
        return done > 0 ? Resp.json(ok()) : err(NO_ARTICLE);
    }

    private Resp mailForward(Req r, String box, int id) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        List<Mail> list = mailBox(box) ? u.mails(box) : List.of();
        User to = store.user(r.f("id"));
        if (id < 0 || id >= list.size()) {
            return err(NO_ARTICLE);
        }
        if (to == null) {
            return err("未知的论坛ID");
        }
        Mail x = list.get(id);
        store.mail(u, to, "[转寄] " + x.title, "【 以下文字转寄自 " + x.from + " 的信箱 】\n" + x.content, r.ip, false,
                System.currentTimeMillis());
        return Resp.json(ok());
    }

    /** Sends the form's mail (title, content, id, backup); null when sent, else the reason. */
    private String sendMail(Req r) {
        User u = me(r);
        if (u == null) {
            return NOT_LOGGED_IN;
        }
        User to = store.user(r.f("id"));
        if (to == null) {
            return "错误的收信人";
        }
        store.mail(u, to, line(r.f("title"), "无主题"), r.f("content"), r.ip, r.f("backup").equals("on"),
                System.currentTimeMillis());
        return null;
    }

    private Resp referList(Req r, String box) {
        User u = me(r);
        if (u == null) {
            return Resp.html(errorPage(NOT_LOGGED_IN));
        }
        if (!referBox(box)) {
            return Resp.html(errorPage("未指定版面或链接错误"));
        }
        List<Refer> list = u.refers(box);
        StringBuilder sb = new StringBuilder("<table class=\"m-table\"><tbody>\n");
        for (int i : newestFirst(list.size(), r.page("p", 1), 20)) {
            Refer x = list.get(i);
            sb.append("<tr").append(x.read ? "" : " class=\"no-read\"").append("><td class=\"title_1\"><input type=\""
                    + "checkbox\" name=\"m_").append(i).append("\" /></td><td class=\"title_2\"><a href=\"/nForum/user/query/")
                    .append(x.user).append("\">").append(x.user).append("</a></td><td class=\"title_3\"><a href=\""
                    + "/nForum/board/").append(x.board.id).append("\">").append(x.board.id).append("</a></td><td class="
                    + "\"title_4\"><a href=\"/nForum/article/").append(x.board.id).append("/ajax_single/").append(x.rid)
                    .append(".json\" class=\"refer-detail\">").append(esc(x.title)).append("</a></td><td class=\"title_5\">")
                    .append(time(x.time)).append("</td></tr>\n");
        }
        return Resp.html(page("提醒", sb + "</tbody></table>" + pager(r.page("p", 1), list.size(), 20)));
    }

    /** index=<id> or all. On a mail box (the app's readMail) it marks the mail read. */
    private Resp referRead(Req r, String box) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        List<?> list = referBox(box) ? u.refers(box) : mailBox(box) ? u.mails(box) : null;
        if (list == null) {
            return err("未指定版面或链接错误");
        }
        String index = r.f("index");
        for (int i = 0; i < list.size(); i++) {
            if (index.equals("all") || index.equals(String.valueOf(i))) {
                Object x = list.get(i);
                if (x instanceof Refer) {
                    ((Refer) x).read = true;
                } else {
                    ((Mail) x).read = true;
                }
                if (!index.equals("all")) {
                    return Resp.json(ok());
                }
            }
        }
        return index.equals("all") ? Resp.json(ok()) : err(NO_ARTICLE);
    }

    /** One block per partner, newest conversation first; listing marks the received messages read. */
    private Resp msgList(Req r) {
        User u = me(r);
        if (u == null) {
            return Resp.html(errorPage(NOT_LOGGED_IN));
        }
        List<String> partners = store.partners(u);
        int p = Math.max(1, r.page("p", 1));
        StringBuilder sb = new StringBuilder("<div class=\"msg-list\">\n");
        for (String partner : partners.subList(Math.min((p - 1) * 20, partners.size()),
                Math.min(p * 20, partners.size()))) {
            List<Msg> conv = store.conversation(u, partner);
            Msg last = conv.get(conv.size() - 1);
            User pu = store.user(partner);
            String logo = pu != null && pu.face ? face(pu) : "/nForum/img/face_default_m.jpg";
            sb.append("<div class=\"msg-user\"><div class=\"msg-user-logo\"><a href=\"/nForum/user/query/")
                    .append(partner).append("\"><img src=\"").append(logo).append("\" /></a></div><div class=\"")
                    .append(last.from.equals(u.id) ? "msg-send" : "msg-user-main").append("\"><div class=\"msg-user-name\">")
                    .append(partner).append("</div><div class=\"msg-user-content\">").append(br(last.text)).append("</div>");
            if (!last.atts.isEmpty()) {
                Att a = last.atts.get(0);
                String href = "/nForum/att/msg/" + last.id + "/1";
                sb.append("<div class=\"msg-user-attachment\">").append(a.image() ? "<img src=\"" + href + "\" />" : "")
                        .append("附件: <a href=\"").append(href).append("\" target=\"_blank\">").append(esc(a.name))
                        .append("</a> (").append(size(a.data.length)).append(")</div>");
            }
            sb.append("<div class=\"msg-user-info\">").append(time(last.time)).append(" 来自 ").append(last.ip)
                    .append(" 共 ").append(conv.size()).append(" 条记录</div></div></div>\n");
            conv.stream().filter(x -> x.to.equals(u.id)).forEach(x -> x.read = true);
        }
        return Resp.html(page("短信", sb + "</div>" + pager(p, partners.size(), 20)));
    }

    private Resp msgAction(Req r, String partner, String op) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        if (op.equals("remove")) {
            List<Msg> conv = store.conversation(u, partner);
            conv.forEach(x -> x.removedBy.add(u.id));
            return conv.isEmpty() ? err("指定的短信不存在") : Resp.json(ok());
        }
        User to = store.user(op.equals("send") ? partner : r.f("to"));
        if (to == null) {
            return err("未知的论坛ID");
        }
        if (op.equals("send")) {
            if (to == u) {
                return err("您不能给自己发送短信");
            }
            store.message(u, to, r.f("content"), r.ip, System.currentTimeMillis());
            return Resp.json(ok());
        }
        List<Msg> conv = store.conversation(u, partner);
        if (conv.isEmpty()) {
            return err("指定的短信不存在");
        }
        StringBuilder text = new StringBuilder("与 " + partner + " 的对话\n");
        for (Msg x : conv) {
            text.append(x.from).append(" (").append(time(x.time)).append("):\n").append(x.text).append("\n\n");
        }
        store.mail(u, to, "与 " + partner + " 的对话", text.toString().trim(), r.ip, false, System.currentTimeMillis());
        return Resp.json(ok());
    }

    private Resp friends(Req r, String op) {
        User u = me(r);
        if (u == null) {
            return err(NOT_LOGGED_IN);
        }
        if (op.equals("list")) {
            return Resp.json(new ArrayList<Object>(u.friends));
        } else if (op.equals("add")) {
            User f = store.user(r.f("id"));
            if (f == null) {
                return err("未知的论坛ID");
            }
            return u.friends.add(f.id) ? Resp.json(ok()) : err("你的好友名单中已存在这个好友");
        }
        boolean removed = false;
        for (String key : r.form.keySet()) {
            User f = key.startsWith("f_") ? store.user(key.substring(2)) : null;
            removed |= f != null && u.friends.remove(f.id);
        }
        return removed ? Resp.json(ok()) : err("该用户不在好友名单中");
    }

    // ---- old GBK pages: all hot, board document list, title search

    private Resp allHot() {
        StringBuilder sb = new StringBuilder("<table class=\"HotTable\">\n");
        for (List<Article> t : hot(x -> true, 10)) {
            Article h = t.get(0);
            sb.append("<tr><td class=\"HotTitle\"><a href=\"bbstcon.php?board=").append(h.board.id).append("&gid=")
                    .append(h.id).append("\">").append(esc(h.title)).append("</a></td><td class=\"HotAuthor\"><a href="
                    + "\"bbsqry.php?userid=").append(h.author).append("\">").append(h.author).append("</a></td></tr>\n");
        }
        sb.append("</table>\n");
        for (Section s : store.sections.values()) {
            List<List<Article>> items = hot(b -> inSection(b, s.id), 5);
            if (s.parent != null || items.isEmpty()) {
                continue;
            }
            sb.append("<table><tr><td valign=\"top\" class=\"SectionTitle\"><a href=\"bbsboa.php?group=")
                    .append(Integer.parseInt(s.id, 16)).append("\">").append(esc(s.name)).append("</a></td></tr>\n");
            for (List<Article> t : items) {
                Article h = t.get(0);
                sb.append("<tr><td class=\"SectionItem\">[<a href=\"bbsdoc.php?board=").append(h.board.id).append("\">")
                        .append(h.board.id).append("</a>] <a href=\"bbstcon.php?board=").append(h.board.id)
                        .append("&gid=").append(h.id).append("\">").append(esc(h.title)).append("</a></td></tr>\n");
            }
            sb.append("</table>\n");
        }
        return Resp.gbk(page("水木社区", sb.toString()));
    }

    /** bbsdoc.php?board=B[&ftype=6][&page=N]: threads, 30 a page, page 1 the oldest; no page gives the newest. */
    private Resp ordered(Req r) {
        Board b = store.board(r.q("board"));
        if (b == null) {
            return Resp.gbk(errorPage(NO_BOARD));
        }
        List<Article> heads = store.articles.stream().filter(a -> a.board == b && a.id == a.gid && !a.top)
                .collect(Collectors.toList());
        int pages = Math.max(1, (heads.size() + 29) / 30);
        int p = Math.min(Math.max(r.page("page", pages), 1), pages);
        StringBuilder sb = new StringBuilder("<script type=\"text/javascript\">\nvar c = new docWriter('")
                .append(b.id).append("',").append(b.bid).append(",0,0,6,").append(p).append(',').append(heads.size())
                .append(",'/groups/sec").append(b.section).append('/').append(b.id).append("',1,1);\n");
        List<Article> rows = new ArrayList<>(heads.subList((p - 1) * 30, Math.min(p * 30, heads.size())));
        if (p == pages) {
            store.articles.stream().filter(a -> a.board == b && a.id == a.gid && a.top).forEach(rows::add);
        }
        for (Article a : rows) {
            String flag = a.top ? "d" : a.digest ? "g" : a.mark ? "m" : "N";
            sb.append("c.o(").append(a.id).append(',').append(a.gid).append(",'").append(a.author).append("','")
                    .append(flag).append(" ',").append(a.time / 1000).append(",'").append(jsTitle(a.title)).append("',")
                    .append(a.content.length()).append(",0,0);\n");
        }
        return Resp.gbk(page(b.cn, sb + "c.t();\n</script>"));
    }

    /** bbsbfind.php: the board's articles by title, author, age in days, first posts only, attachments. */
    private Resp titleSearch(Req r) {
        Board b = store.board(r.q("board"));
        if (b == null) {
            return Resp.gbk(errorPage(NO_BOARD));
        }
        int days = r.page("dt", 7);
        long since = System.currentTimeMillis() - days * DAY;
        List<Article> hits = store.articles.stream().filter(a -> a.board == b && a.title.contains(r.q("title"))
                && (r.q("userid").isEmpty() || a.author.equalsIgnoreCase(r.q("userid")))
                && a.time >= since && (!r.q("og").equals("on") || a.id == a.gid)
                && (!r.q("ag").equals("on") || !a.atts.isEmpty())).collect(Collectors.toList());
        hits = hits.subList(Math.max(0, hits.size() - 100), hits.size());
        StringBuilder sb = new StringBuilder("<script type=\"text/javascript\">\nvar ta = new ocWriter('")
                .append(b.id).append("',").append(b.bid).append(',').append(hits.size()).append(");\n");
        int i = 0;
        for (Article a : hits) {
            String day = new SimpleDateFormat("MMM", Locale.US).format(new Date(a.time)) + "&nbsp;"
                    + new SimpleDateFormat("d").format(new Date(a.time));
            String title = esc(a.title).replace(",", "，").replace(");", ")；");
            sb.append("ta.r('").append(++i).append("','N','<a href=\"bbsqry.php?userid=").append(a.author).append("\">")
                    .append(a.author).append("</a>','").append(day).append("','<a href=\"bbscon.php?bid=").append(b.bid)
                    .append("&id=").append(a.id).append("\">").append(title).append("</a>');\n");
        }
        return Resp.gbk(page("标题搜索", sb + "ta.t();\n</script>"));
    }

    // ---------------------------------------------------------------- m.vallanex.net

    private Resp mobile(Req r) {
        if (at(r, "/board/([\\w.%]+)/(\\d)")) {
            return boardList(r, store.board(g(1)), Integer.parseInt(g(2)));
        } else if (at(r, "/article/([\\w.%]+)/single/(\\d+)/(\\d)")) {
            return singleMobile(store.board(g(1)), Integer.parseInt(g(2)));
        } else if (at(r, "/article/([\\w.%]+)/(post|edit)(?:/(\\d+))?")) {
            String board = g(1);
            String why = send(r, board, g(3), g(2).equals("edit"));
            return Resp.html(why == null ? page("发表成功", "<div class=\"sp hl\">发表成功</div><div class=\"sp\">"
                    + "<a href=\"/board/" + esc(board) + "/2\">返回版面</a></div>") : errorPage(why));
        } else if (at(r, "/article/([\\w.%]+)/(\\d+)")) {
            Board b = store.board(g(1));
            return r.query.containsKey("s") ? locate(b, r.page("s", 0)) : thread(r, b, Integer.parseInt(g(2)));
        } else if (at(r, "/mail/send|/mail/[^/]+/send/[^/]+")) {
            String why = sendMail(r);
            return Resp.html(why == null ? page("发信成功", "<div class=\"sp hl\">发信成功</div>") : errorPage(why));
        } else if (at(r, "/user/logout")) {
            String key = r.cookies.get("UTMPKEY");
            if (key != null) {
                store.sessions.remove(key);
                store.reading.remove(key);
            }
            return Resp.html(page("注销", "<div class=\"sp hl\">您已成功注销</div>"))
                    .cookie("UTMPUSERID", "deleted", -DAY).cookie("UTMPKEY", "deleted", -DAY);
        } else if (at(r, "/hot/topTen")) {
            StringBuilder sb = new StringBuilder("<ul class=\"slist sec\">\n");
            for (List<Article> t : hot(b -> true, 10)) {
                sb.append("<li><a href=\"/article/").append(t.get(0).board.id).append('/').append(t.get(0).id)
                        .append("\">").append(esc(t.get(0).title)).append("(<span style=\"color:red\">")
                        .append(t.size() - 1).append("</span>)</a></li>\n");
            }
            return Resp.html(page("十大热门话题", sb + "</ul>"));
        } else if (at(r, "/hot/(\\w+)")) {
            String k = g(1);
            StringBuilder sb = new StringBuilder("<ul class=\"slist sec\">\n");
            for (List<Article> t : hot(b -> inSection(b, k), 10)) {
                sb.append("<li><a href=\"/article/").append(t.get(0).board.id).append('/').append(t.get(0).id)
                        .append("\">").append(esc(t.get(0).title)).append("</a></li>\n");
            }
            return Resp.html(page("分区热点", sb + "</ul>"));
        } else if (at(r, "/(favor|section)/(\\w+)")) {
            return dirMobile(r, g(1), g(2));
        }
        return null;
    }

    /** Mode 2: threads, pinned ones first on page 1, then 20 by last activity; 0, 1, 3: articles (all, digest, marked). */
    private Resp boardList(Req r, Board b, int mode) {
        if (b == null) {
            return Resp.html(errorPage(NO_BOARD));
        }
        reading(r, b);
        int p = Math.max(1, r.page("p", 1));
        StringBuilder sb = new StringBuilder("<div class=\"sec nav\">").append(esc(b.cn)).append("(").append(b.id)
                .append(") | <a href=\"/board/").append(b.id).append("/0\">文章</a> | <a href=\"/board/").append(b.id)
                .append("/1\">文摘</a> | <a href=\"/board/").append(b.id).append("/3\">保留</a></div>\n<ul class=\"list sec\">\n");
        int total;
        if (mode == 2) {
            List<List<Article>> threads = store.threads(b);
            List<List<Article>> rows = threads.stream().filter(t -> t.get(0).top && p == 1).collect(Collectors.toList());
            List<List<Article>> normal = threads.stream().filter(t -> !t.get(0).top).collect(Collectors.toList());
            total = normal.size();
            rows.addAll(normal.subList(Math.min((p - 1) * 20, total), Math.min(p * 20, total)));
            for (List<Article> t : rows) {
                Article h = t.get(0);
                Article l = t.get(t.size() - 1);
                sb.append("<li><div><a href=\"/article/").append(b.id).append('/').append(h.id).append('"')
                        .append(h.top ? " class=\"top\"" : "").append('>').append(esc(h.title)).append("</a>(")
                        .append(t.size() - 1).append(")</div><div>").append(shortTime(h.time)).append("&nbsp;<a href=\""
                        + "/user/query/").append(h.author).append("\">").append(h.author).append("</a>|")
                        .append(shortTime(l.time)).append("&nbsp;<a href=\"/user/query/").append(l.author).append("\">")
                        .append(l.author).append("</a></div></li>\n");
            }
        } else {
            Predicate<Article> in = mode == 1 ? a -> a.digest : mode == 3 ? a -> a.mark : a -> true;
            List<Article> list = store.articles.stream().filter(a -> a.board == b && in.test(a)).collect(Collectors.toList());
            total = list.size();
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < total && p == 1 && mode == 0; i++) {
                if (list.get(i).top) {
                    rows.add(-1 - i);  // pinned copies on page 1, marked top
                }
            }
            rows.addAll(newestFirst(total, p, 20));
            for (int row : rows) {
                int i = row < 0 ? -1 - row : row;
                Article a = list.get(i);
                sb.append("<li><div><a href=\"/article/").append(b.id).append("/single/").append(a.id).append('/')
                        .append(mode).append('"').append(row < 0 ? " class=\"top\"" : "").append('>').append(esc(a.title))
                        .append("</a></div><div>").append(i + 1).append("&nbsp;").append(shortTime(a.time))
                        .append("&nbsp;<a href=\"/user/query/").append(a.author).append("\">").append(a.author)
                        .append("</a></div></li>\n");
            }
        }
        return Resp.html(page(b.cn, sb + "</ul>\n" + pager(p, total, 20)));
    }

    /** A thread, 10 articles a page, the first post first; ?au= keeps one author's; a page out of range gives the last. */
    private Resp thread(Req r, Board b, int gid) {
        List<Article> all = b == null ? List.of() : store.thread(b, gid);
        if (all.isEmpty() || all.get(0).id != gid) {
            return Resp.html(errorPage(b == null ? NO_BOARD : NO_ARTICLE));
        }
        reading(r, b);
        List<Article> shown = all.stream().filter(a -> r.q("au").isEmpty() || a.author.equalsIgnoreCase(r.q("au")))
                .collect(Collectors.toList());
        int pages = Math.max(1, (shown.size() + 9) / 10);
        int p = r.page("p", 1);
        p = p < 1 || p > pages ? pages : p;
        StringBuilder sb = new StringBuilder("<ul class=\"list sec\"><li class=\"f\">主题:").append(esc(all.get(0).title))
                .append("</li>\n");
        for (Article a : shown.subList((p - 1) * 10, Math.min(p * 10, shown.size()))) {
            int floor = all.indexOf(a);
            sb.append("<li><div class=\"nav hl\"><div><a class=\"plant\">").append(floor == 0 ? "楼主" : floor + "楼")
                    .append("</a>|<a href=\"/user/query/").append(a.author).append("\">").append(a.author)
                    .append("</a>|<a class=\"plant\">").append(time(a.time)).append("</a></div><div tid=\"").append(a.id)
                    .append("\"></div></div><div class=\"sp\">").append(mobileBody(a)).append("</div></li>\n");
        }
        sb.append("</ul>\n<div class=\"sec nav\"><a class=\"plant\">").append(p).append('/').append(pages)
                .append("</a></div>");
        return Resp.html(page(all.get(0).title, sb.toString()));
    }

    /** ?s=<article>: 302 to the page of its thread that holds it. */
    private Resp locate(Board b, int id) {
        Article a = b == null ? null : store.article(b, id);
        if (a == null) {
            return Resp.html(errorPage(NO_ARTICLE));
        }
        int floor = store.thread(b, a.gid).indexOf(a);
        return Resp.redirect("http://m.vallanex.net/article/" + b.id + "/" + a.gid + "?p=" + (floor / 10 + 1) + "#a" + floor);
    }

    private Resp singleMobile(Board b, int id) {
        Article a = b == null ? null : store.article(b, id);
        if (a == null) {
            return Resp.html(errorPage(b == null ? NO_BOARD : NO_ARTICLE));
        }
        return Resp.html(page(a.title, "<div class=\"sec nav\"><a href=\"/article/" + b.id + "/" + a.gid + "?s=" + a.id
                + "\">展开</a></div><ul class=\"list sec\"><li class=\"f\">" + esc(a.title) + "</li><li><div class=\"nav hl\">"
                + "<a href=\"/user/query/" + a.author + "\">" + a.author + "</a>|<a class=\"plant\">" + time(a.time)
                + "</a></div><div class=\"sp\">" + mobileBody(a) + "</div></li></ul>"));
    }

    /** New thread, reply (id: the replied article) or edit (id: the article); null when done, else the reason. */
    private String send(Req r, String board, String id, boolean edit) {
        User u = me(r);
        Board b = store.board(board);
        Article target = b == null || id == null ? null : store.article(b, Integer.parseInt(id));
        String why = u == null ? NOT_LOGGED_IN : b == null ? NO_BOARD : b.closed ? "您无权在本版发表文章"
                : id != null && target == null ? NO_ARTICLE
                : edit && (target == null || !u.id.equals(target.author) && !u.id.equals("SYSOP")) ? "您无权修改该文"
                : null;
        if (why == null && edit) {
            target.title = line(r.f("subject"), target.title);
            target.content = r.f("content");
        } else if (why == null) {
            store.post(u, b, target, line(r.f("subject"), "无主题"), r.f("content"), r.ip, System.currentTimeMillis());
        }
        return why;
    }

    private Resp dirMobile(Req r, String kind, String id) {
        StringBuilder sb = new StringBuilder("<ul class=\"slist sec\">\n");
        if (kind.equals("section")) {
            for (Section s : store.sections.values()) {
                if (id.equalsIgnoreCase(s.parent)) {
                    sb.append("<li>[目录]|<a href=\"/section/").append(s.id).append("\">").append(esc(s.name)).append("</a></li>\n");
                }
            }
            store.boards.values().stream().filter(b -> b.section.equalsIgnoreCase(id)).forEach(b -> sb.append(
                    "<li>[版面]|<a href=\"/board/").append(b.id).append("\">").append(esc(b.cn)).append('(')
                    .append(online(b)).append(")</a></li>\n"));
        } else {
            User u = me(r);
            FavDir d = u == null ? null : u.favs.get(id);
            if (d == null) {
                return Resp.html(errorPage(u == null ? NOT_LOGGED_IN : "指定的收藏夹不存在"));
            }
            for (String[] i : d.items) {
                Board b = store.board(i[1]);
                if (i[0].equals("board") && b != null) {
                    sb.append("<li>[版面]|<a href=\"/board/").append(b.id).append("\">").append(esc(b.cn)).append('(')
                            .append(online(b)).append(")</a></li>\n");
                } else if (i[0].equals("section") && store.section(i[1]) != null) {
                    sb.append("<li>[目录]|<a href=\"/section/").append(i[1]).append("\">")
                            .append(esc(store.section(i[1]).name)).append("</a></li>\n");
                } else if (i[0].equals("fav") && u.favs.containsKey(i[1])) {
                    sb.append("<li>[目录]|<a href=\"/favor/").append(i[1]).append("\">").append(esc(u.favs.get(i[1]).name))
                            .append("</a></li>\n");
                }
            }
        }
        return Resp.html(page("目录", sb + "</ul>"));
    }

    // ---------------------------------------------------------------- ar.vallanex.net

    private Resp archive(Req r) {
        if (at(r, "/searchArticle\\.do")) {
            return archiveSearch(r);
        } else if (at(r, "/searchThreadByAURL\\.do")) {
            Article a = byArKey(r.q("aurl"));
            if (a == null) {
                return Resp.html(errorPage(NO_ARTICLE));
            }
            return Resp.html(page(a.title, "<div class=\"nav\"><a href=\"http://www.vallanex.net/nForum/article/"
                    + a.board.id + "/" + a.gid + "\" target=\"_blank\">回主站参与讨论</a></div><div class=\"c\">"
                    + archiveBody(a) + "</div>"));
        } else if (at(r, "/att/(\\d+)/(\\d+)/(\\d+)")) {
            Board b = store.boards.values().stream().filter(x -> String.valueOf(x.bid).equals(g(1))).findFirst().orElse(null);
            Article a = b == null ? null : store.article(b, Integer.parseInt(g(2)));
            Att att = a == null ? null : nth(a.atts, g(3));
            return att == null ? Resp.html(errorPage("指定的附件不存在")).status(404)
                    : Resp.bytes(att.image() ? Binary.imageType(att.data) : "application/octet-stream", att.data);
        } else if (at(r, "/boards\\.html")) {
            StringBuilder sb = new StringBuilder("<table>\n");
            for (Board b : store.boards.values()) {
                sb.append("<tr>\n<td><a href=\"board-").append(b.bid).append(".html\">").append(b.id)
                        .append("</a></td>\n<td><a href=\"board-").append(b.bid).append(".html\">").append(esc(b.cn))
                        .append("</a></td>\n<td>").append(b.bm).append("</td>\n<td>")
                        .append(store.articles.stream().filter(a -> a.board == b).count()).append("</td>\n</tr>\n");
            }
            return Resp.html(page("版面列表", sb + "</table>"));
        }
        return null;
    }

    /** 20 hits a page, newest first, with the last-page link; no hits give a page without it. */
    private Resp archiveSearch(Req r) {
        Board b = store.board(r.q("boardname"));
        String kw = r.q("subject").isEmpty() ? r.q("body") : r.q("subject");
        boolean inTitle = r.query.containsKey("subject");
        List<Article> hits = store.articles.stream().filter(a -> (r.q("boardname").isEmpty() || a.board == b)
                && (r.q("author").isEmpty() || a.author.equalsIgnoreCase(r.q("author")))
                && (inTitle ? a.title : a.content).contains(kw)
                && (!r.q("firstonly").equals("true") || a.id == a.gid)
                && (!r.q("aonly").equals("true") || !a.atts.isEmpty())).sorted(Comparator.comparingLong(a -> a.time))
                .collect(Collectors.toList());
        if (hits.isEmpty()) {
            return Resp.html(page("搜索结果", "<div class=\"result\">没有找到符合条件的文章</div>"));
        }
        int p = Math.max(1, r.page("pageno", 1));
        StringBuilder sb = new StringBuilder("<table class=\"result\">\n");
        for (int i : newestFirst(hits.size(), p, 20)) {
            Article a = hits.get(i);
            sb.append("<tr><td><a href=\"board-").append(a.board.bid).append(".html\">").append(a.board.id)
                    .append("</a></td><td><a href=\"abyu-").append(a.author).append(".html\">").append(a.author)
                    .append("</a></td><td><a href=\"searchThreadByAURL.do?aurl=").append(a.board.bid).append('-')
                    .append(a.id).append("\">").append(esc(a.title)).append("</a></td><td>").append(time(a.time))
                    .append("</td><td class=\"c\">").append(archiveBody(a)).append("<input type=\"hidden\" value=\"")
                    .append(a.id).append("\" /></td></tr>\n");
        }
        String query = r.query.entrySet().stream().filter(e -> !e.getKey().equals("pageno"))
                .map(e -> e.getKey() + "=" + esc(e.getValue())).collect(Collectors.joining("&"));
        sb.append("</table>\n<div class=\"pager\"><a href=\"searchArticle.do?").append(query).append("&pageno=")
                .append(Math.max(1, (hits.size() + 19) / 20)).append("\">最后一页</a></div>");
        return Resp.html(page("搜索结果", sb.toString()));
    }

    private Article byArKey(String key) {
        String[] parts = key.split("-");
        for (Article a : store.articles) {
            if (parts.length == 2 && String.valueOf(a.board.bid).equals(parts[0]) && String.valueOf(a.id).equals(parts[1])) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- open.vallanex.net (SDK)

    /** oauth2/password gives a token; other calls need it; signatures are accepted as they come. */
    private Resp sdk(Req r) {
        if (at(r, "/oauth2/password")) {
            User u = store.user(r.v("username"));
            if (u == null || !u.password.equals(r.v("password"))) {
                return Resp.json(obj("error", 1, "error_description", "您的用户名并不存在，或者您的密码错误"));
            }
            int life = 86400;
            return Resp.json(obj("access_token", store.token(u, life), "expires_in", life, "token_type", "bearer",
                    "error", 0));
        }
        if (store.tokenUser(r.v("access_token")) == null) {
            return Resp.json(obj("error", 4, "error_description", NOT_LOGGED_IN));
        }
        boolean search = at(r, "/board/search_article_title\\.json");
        if (!search && !at(r, "/board/load_thread\\.json")) {
            return Resp.json(obj("error", 10, "error_description", "不支持的接口"));
        }
        Board b = store.board(r.v("board_id"));
        if (b == null) {
            return Resp.json(obj("error", 5, "error_description", "指定的版面不存在"));
        }
        List<List<Article>> threads = store.threads(b);
        if (search) {
            threads.removeIf(t -> !t.get(0).title.contains(r.v("t"))
                    || !r.v("u").isEmpty() && !t.get(0).author.equalsIgnoreCase(r.v("u")));
        } else if (r.v("sort").equals("1")) {
            threads.sort(Comparator.comparingInt((List<Article> t) -> t.get(0).id).reversed());
        }
        int from = Math.max(0, number(r.v("from"), 0));
        int size = Math.max(1, number(r.v("size"), 20));
        List<Object> list = new ArrayList<>();
        for (List<Article> t : threads.subList(Math.min(from, threads.size()), Math.min(from + size, threads.size()))) {
            Article h = t.get(0);
            Article l = t.get(t.size() - 1);
            list.add(obj("board_id", b.id, "id", h.id, "author_id", h.author, "subject", h.title, "time", h.time / 1000,
                    "last_time", l.time / 1000, "last_user_id", l.author, "count", t.size()));
        }
        return Resp.json(obj("error", 0, "total", threads.size(), "threads", list));
    }

    // ---------------------------------------------------------------- other hosts

    private Resp boardIndex() {
        List<Object> list = new ArrayList<>();
        for (Board b : store.boards.values()) {
            list.add(obj("id", b.id, "name", b.cn, "type", "TYPE_BOARD"));
        }
        return Resp.json(list);
    }

    private Resp latest() {
        return Resp.json(obj("success", 1, "object", obj("package", "com.dortaza.weism", "version", APP_VERSION,
                "user", "SYSOP", "time", System.currentTimeMillis(), "title", "微水木 " + APP_VERSION,
                "url", "https://www.homesite.example/app/weism_" + APP_VERSION + ".apk",
                "icon", "https://www.homesite.example/app/icon/weism.png", "content", "当前已是最新版本。")));
    }

    private Resp friendLinks() {
        List<Object> list = new ArrayList<>();
        for (String[] l : FRIEND_LINKS) {
            list.add(obj("id", l[0], "user", "SYSOP", "time", System.currentTimeMillis(), "title", l[1], "url", l[2],
                    "content", l[3], "icon", "https://www.homesite.example/app/icon/link" + l[0] + ".png"));
        }
        return Resp.json(obj("success", 1, "object", list));
    }

    /** Related posts for iid: other threads of the board named by cat, then of other boards; six at most. */
    private Resp related(Req r) {
        List<Object> list = new ArrayList<>();
        List<List<Article>> threads = store.allThreads();
        threads.sort(Comparator.comparing((List<Article> t) -> !t.get(0).board.cn.equals(r.q("cat"))));
        for (List<Article> t : threads) {
            Article h = t.get(0);
            if (list.size() < 6 && !String.valueOf(h.id).equals(r.q("iid")) && !h.top) {
                list.add(obj("iid", String.valueOf(h.id), "name", esc(h.title),
                        "url", "http://www.vallanex.net/nForum/article/" + h.board.id + "/" + h.id));
            }
        }
        return Resp.text(StubServer.json(List.of(0, "rec", List.of(List.of(0, "rec_1", "ok", list)))));
    }

    // ---------------------------------------------------------------- shared pieces

    private static Map<String, Object> ok() {
        return obj("ajax_st", 1, "ajax_code", "0005", "ajax_msg", "操作成功");
    }

    private static Resp err(String msg) {
        return Resp.json(obj("ajax_st", 0, "ajax_code", "0300", "ajax_msg", msg));
    }

    static String page(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html><head><title>" + esc(title) + " - 水木社区</title></head>"
                + "<body><div id=\"wraper\"><div class=\"menu sp\">水木社区</div>\n" + body
                + "\n<div id=\"ft\">&copy; 水木社区</div></div></body></html>";
    }

    /** The page the site shows on failure: the markers the app looks for, early in the page. */
    static String errorPage(String msg) {
        return "<html><head><title>发生错误</title></head><body><div class=\"sp hl f\">发生错误</div><div class=\"sp\">"
                + msg + "</div>\n<div id=\"ft\">&copy; 水木社区</div></body></html>";
    }

    private static String pager(int p, int total, int per) {
        return "<div class=\"sec nav\">第 " + p + " 页 / 共 " + Math.max(1, (total + per - 1) / per) + " 页</div>";
    }

    /** Indexes of the page'th group of `per`, counted from the newest (highest) index down. */
    private static List<Integer> newestFirst(int size, int p, int per) {
        List<Integer> list = new ArrayList<>();
        for (int i = size - 1 - (Math.max(p, 1) - 1) * per; i >= 0 && list.size() < per; i--) {
            list.add(i);
        }
        return list;
    }

    /** Threads not pinned, in boards the filter accepts, most replies first. */
    private List<List<Article>> hot(Predicate<Board> boards, int n) {
        return store.allThreads().stream().filter(t -> !t.get(0).top && boards.test(t.get(0).board))
                .sorted(Comparator.comparingInt((List<Article> t) -> -t.size()))
                .limit(n).collect(Collectors.toList());
    }

    private boolean inSection(Board b, String section) {
        Section s = store.section(b.section);
        return b.section.equalsIgnoreCase(section) || s != null && section.equalsIgnoreCase(s.parent);
    }

    /** The board's last active thread, or null. */
    private List<Article> lastThread(Board b) {
        List<List<Article>> threads = store.threads(b);
        return threads.isEmpty() ? null : threads.get(0);
    }

    private void reading(Req r, Board b) {
        String key = r.cookies.get("UTMPKEY");
        if (key != null && store.sessions.containsKey(key)) {
            store.reading.put(key, b.id);
        }
    }

    private int online(Board b) {
        return (int) store.reading.values().stream().filter(b.id::equals).count();
    }

    private int today(Board b) {
        long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        return (int) store.articles.stream().filter(a -> a.board == b && a.time >= midnight).count();
    }

    /** Mobile body: text, then "--" and the FROM line, then the pictures and files. */
    private static String mobileBody(Article a) {
        return br(a.content) + "<br />--<br />FROM " + a.ip + "<br />" + atts(a);
    }

    /** Forum body: three header lines and an empty one, the text, "--" and the 来源 line, then attachments. */
    private String forumBody(Article a) {
        return header(a, "信区: ") + br(a.content) + "<br />--<br /><br />※ 来源:·水木社区 http://www.vallanex.net·[FROM: "
                + a.ip + "]<br />" + atts(a);
    }

    /** Archive body: as the forum body, with "信区:&nbsp;" and pictures as att/<board number>/<id>/<n>. */
    private String archiveBody(Article a) {
        StringBuilder pics = new StringBuilder();
        for (int i = 0; i < a.atts.size(); i++) {
            if (a.atts.get(i).image()) {
                pics.append("<img src=\"att/").append(a.board.bid).append('/').append(a.id).append('/').append(i + 1)
                        .append("\" />");
            }
        }
        return header(a, "信区:&nbsp;") + br(a.content) + "<br />--<br /><br />※ 来源:·水木社区 http://www.vallanex.net·"
                + "[FROM: " + a.ip + "]" + pics;
    }

    private String header(Article a, String boardLabel) {
        User u = store.user(a.author);
        return "发信人: " + a.author + " (" + esc(u == null ? a.author : u.nick) + "), " + boardLabel + a.board.id
                + "<br />标&nbsp;&nbsp;题: " + esc(a.title) + "<br />发信站: 水木社区 (" + ctime(a.time) + "), 站内<br /><br />";
    }

    private static String atts(Article a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.atts.size(); i++) {
            Att att = a.atts.get(i);
            String href = "/nForum/att/" + a.board.id + "/" + a.id + "/" + (i + 1);
            if (att.image()) {
                sb.append("<a target=\"_blank\" href=\"").append(href).append("\"><img border=\"0\" title=\"单击此查看原图\" "
                        + "src=\"").append(href).append("/middle\" class=\"resizeable\" /></a><br />");
            } else {
                sb.append("<font color=\"blue\">附件(").append(size(att.data.length)).append(")</font>&nbsp;<a href=\"")
                        .append(href).append("\" target=\"_blank\">").append(esc(att.name)).append("</a><br />");
            }
        }
        return sb.toString();
    }

    private static String size(int bytes) {
        return bytes < 1024 ? bytes + "B" : String.format(Locale.ROOT, "%.1fKB", bytes / 1024.0);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Escaped text with its lines joined by <br />, on one line of markup. */
    private static String br(String s) {
        return esc(s.replace("\r", "")).replace("\n", "<br />");
    }

    /** A title as a quoted JS argument the app splits on ',' and ');'. */
    private static String jsTitle(String s) {
        return esc(s).replace(",", "&#44;").replace(")", "&#41;").replace("'", "&#39;");
    }

    /** A one-line title; blank gives the fallback. */
    private static String line(String s, String fallback) {
        s = s.replaceAll("[\\r\\n]+", " ").trim();
        return s.isEmpty() ? fallback : s;
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** The time of day for today's items, the date for older ones. */
    private static String shortTime(long ms) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
        return day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                ? new SimpleDateFormat("HH:mm:ss").format(new Date(ms)) : day;
    }

    /** As C's ctime: "Thu Aug  8 12:34:56 2013". */
    private static String ctime(long ms) {
        Date d = new Date(ms);
        return new SimpleDateFormat("EEE MMM", Locale.US).format(d) + String.format(" %2s ",
                new SimpleDateFormat("d").format(d)) + new SimpleDateFormat("HH:mm:ss yyyy").format(d);
    }
}
