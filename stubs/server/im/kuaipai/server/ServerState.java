// Part of the stand-in for the app's server: its in-memory state and the rules of the /top API.
package im.kuaipai.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users, sessions, follows, timelines, comments, favours, parties, messages and the seeded
 * catalogue. Every method runs under the lock of this object. Answers follow the client's DTO
 * field names; lists are newest first and page by a cursor that is the ctime of the last item
 * given (or an offset where the order is not by time).
 */
class ServerState {
    static final int BAD_PARAMS = 1;
    static final int NOT_FOUND = 2;
    static final int FORBIDDEN = 3;
    static final int CONFLICT = 4;
    static final int WRONG_SECRET = 5;
    static final int BAD_SIGNATURE = 6;
    static final int SESSION_INVALID = -94;
    private static final int PAGE = 20;
    private static final Pattern TOPIC = Pattern.compile("#([^@#\\n]*)#");

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One call: its params (the JSON of the form field "params"), caller and uploaded file. */
    static class Req {
        final JSONObject params;
        final User user;
        final String session;
        final byte[] data;

        Req(JSONObject params, User user, String session, byte[] data) {
            this.params = params;
            this.user = user;
            this.session = session;
            this.data = data;
        }

        String str(String key) {
            String value = params.getString(key);
            return value == null ? "" : value;
        }

        long num(String key) {
            Long value = params.getLong(key);
            return value == null ? 0 : value;
        }

        int integer(String key) {
            return (int) num(key);
        }

        boolean bool(String key, boolean otherwise) {
            Boolean value = params.getBoolean(key);
            return value == null ? otherwise : value;
        }

        List<String> list(String key) {
            JSONArray array = params.getJSONArray(key);
            return array == null ? new ArrayList<String>() : array.toJavaList(String.class);
        }

        int fetch() {
            int fetch = integer("fetch");
            return fetch > 0 ? fetch : PAGE;
        }

        String need(String key) {
            String value = str(key).trim();
            if (value.isEmpty()) {
                throw new ApiError(BAD_PARAMS, "missing " + key);
            }
            return value;
        }
    }

    static class Item {
        long ctime;
    }

    static class User extends Item {
        String uid;
        String phone;
        String password;
        String nick = "";
        String avatar = "";
        String gifAvatar = "";
        String signature = "";
        String wechatId;
        String weiboId;
        String contacts;
        int countryCode;
        int gender;
        int frames;
        int width;
        int height;
        long gkeys;
        long punchDay;
        int punchStreak;
        long mtime;
        long atime;
        boolean apnsOpen = true;
        List<String> packageOrder;
    }

    static class Follow extends Item {
        String from;
        String to;
    }

    static class Timeline extends Item {
        String tid;
        String uid;
        String mediaurl;
        String text;
        String partyId;
        JSONObject addr;
        int mediaType;
        int frames;
        int width;
        int height;
        int status;
        Set<String> topics = new HashSet<String>();
        List<Comment> comments = new ArrayList<Comment>();
        List<Favour> favours = new ArrayList<Favour>();
    }

    static class Comment extends Item {
        String cid;
        String tid;
        String uid;
        String text;
    }

    static class Favour extends Item {
        String tid;
        String uid;
    }

    /** A user in a party: a member (since ctime) or a pending application (made at ctime). */
    static class Apply extends Item {
        String uid;
    }

    static class Party extends Item {
        String pid;
        String owner;
        String name;
        String desc;
        String cover;
        String musicId = "";
        int cFrames;
        int cWidth;
        int cHeight;
        int status = 1;
        int gkeys;
        long browses;
        boolean privacy;
        boolean publicImg;
        boolean allowApply;
        LinkedHashMap<String, Apply> members = new LinkedHashMap<String, Apply>();
        LinkedHashMap<String, Apply> pending = new LinkedHashMap<String, Apply>();
        Map<String, Integer> outcome = new HashMap<String, Integer>();
        Set<String> invited = new HashSet<String>();
        Set<String> viewers = new HashSet<String>();
    }

    static class Message extends Item {
        String to;
        String from;
        String content;
        String tid;
        String partyId;
        int type;
        int status;
    }

    private final String base;
    private final JSONObject seed;
    final FileStore files;
    ImServer im;
    String wsUri;
    private final Random random = new SecureRandom();
    private long lastTime;
    private long lastId = 1000;

    private final LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> authCodes = new HashMap<String, String>();
    private final Map<String, String> wechatTokens = new HashMap<String, String>();
    private final List<JSONObject> weiboStatuses = new ArrayList<JSONObject>();
    private final Map<String, String[]> oauthCodes = new HashMap<String, String[]>();
    private final LinkedHashMap<String, Follow> follows = new LinkedHashMap<String, Follow>();
    private final List<Follow> unfollows = new ArrayList<Follow>();
    private final LinkedHashMap<String, Timeline> timelines = new LinkedHashMap<String, Timeline>();
    private final Map<String, Comment> comments = new HashMap<String, Comment>();
    private final LinkedHashMap<String, Party> parties = new LinkedHashMap<String, Party>();
    private final List<Message> messages = new ArrayList<Message>();
    private final List<String[]> reports = new ArrayList<String[]>();
    private final Set<String> devices = new HashSet<String>();
    private final Map<String, JSONObject> stickers = new HashMap<String, JSONObject>();

    ServerState(String base, FileStore files) {
        this.base = base;
        this.files = files;
        byte[] json = FileStore.readSeed("seed.json");
        if (json == null) {
            throw new IllegalStateException("seed/seed.json is neither on the class path nor under stubs/server");
        }
        String text;
        try {
            text = new String(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        seed = JSON.parseObject(text.replace("{res}", base + "/res/seed").replace("{base}", base));
        long ctime = now();
        for (JSONObject pack : objects(seed.getJSONArray("stickerPackages"))) {
            for (JSONObject sticker : objects(pack.getJSONArray("stickers"))) {
                sticker.put("ctime", ctime -= 1000);
                stickers.put(sticker.getString("stickerId"), sticker);
            }
        }
        for (JSONObject mask : objects(seed.getJSONArray("mengbans"))) {
            mask.put("ctime", ctime -= 1000);
        }
    }

    // ---------------------------------------------------------------- basics

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static <T extends Item> List<T> newestFirst(Iterable<T> items) {
        List<T> list = new ArrayList<T>();
        for (T item : items) {
            list.add(item);
        }
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return Long.compare(b.ctime, a.ctime);
            }
        });
        return list;
    }

    /** A page of a newest-first list: cursor <= 0 is the first page, else items older than it. */
    private static <T extends Item> List<T> pageByTime(List<T> items, long cursor, int fetch) {
        List<T> page = new ArrayList<T>();
        for (T item : items) {
            if (page.size() >= fetch) {
                break;
            }
            if (cursor <= 0 || item.ctime < cursor) {
                page.add(item);
            }
        }
        return page;
    }

    /** The cursor to send back: the last item's ctime, or one that yields nothing more. */
    private static long nextCursor(List<? extends Item> page, long cursor) {
        return page.isEmpty() ? Math.max(cursor, 1) : page.get(page.size() - 1).ctime;
    }

    private static <T> List<T> pageByOffset(List<T> items, long offset, int fetch) {
        int from = (int) Math.max(0, Math.min(offset, items.size()));
        return new ArrayList<T>(items.subList(from, Math.min(items.size(), from + fetch)));
    }

    private static <T> List<T> pageByNumber(List<T> items, int page, int size) {
        return pageByOffset(items, (long) (Math.max(page, 1) - 1) * size, size);
    }

    private User user(String uid) {
        User user = users.get(uid);
        if (user == null) {
            throw new ApiError(NOT_FOUND, "no such user");
        }
        return user;
    }

    private Timeline timeline(String tid) {
        Timeline timeline = timelines.get(tid);
        if (timeline == null) {
            throw new ApiError(NOT_FOUND, "no such post");
        }
        return timeline;
    }

    private Party party(String pid) {
        Party party = parties.get(pid);
        if (party == null) {
            throw new ApiError(NOT_FOUND, "no such party");
        }
        return party;
    }

    private Party ownParty(Req r) {
        Party party = party(r.str("pid"));
        if (!party.owner.equals(r.user.uid)) {
            throw new ApiError(FORBIDDEN, "only the host can do that");
        }
        return party;
    }

    private Party openParty(String pid) {
        Party party = party(pid);
        if (party.status != 1) {
            throw new ApiError(FORBIDDEN, "the party is closed");
        }
        return party;
    }

    // ---------------------------------------------------------------- sessions and auth codes

    synchronized String sessionUid(String uid, String session) {
        String owner = session == null ? null : sessions.get(session);
        return owner != null && owner.equals(uid) ? owner : null;
    }

    User sessionUser(String uid, String session) {
        String owner = sessionUid(uid, session);
        User user = owner == null ? null : users.get(owner);
        if (user != null) {
            user.atime = System.currentTimeMillis();
        }
        return user;
    }

    synchronized String authCode(String phone, int type) {
        return authCodes.get(type + ":" + phone);
    }

    private User byPhone(String phone) {
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    private void useAuthCode(String phone, int type, String code) {
        String key = type + ":" + phone;
        if (code == null || !code.equals(authCodes.get(key))) {
            throw new ApiError(WRONG_SECRET, "wrong verification code");
        }
        authCodes.remove(key);
    }

    private User newUser(String nick) {
        User user = new User();
        user.uid = nextId();
        user.ctime = user.mtime = user.atime = now();
        user.nick = freeNick(nick == null ? "" : nick.trim(), null);
        users.put(user.uid, user);
        return user;
    }

    private String freeNick(String nick, User self) {
        if (nick.isEmpty()) {
            return nick;
        }
        String candidate = nick;
        for (int n = 2; byNick(candidate) != null && byNick(candidate) != self; n++) {
            candidate = nick + n;
        }
        return candidate;
    }

    private User byNick(String nick) {
        for (User user : users.values()) {
            if (user.nick.equals(nick)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject sessionInfo(User user, boolean isNew) {
        JSONObject info = new JSONObject();
        info.put("isNew", isNew);
        if (user != null) {
            String session = md5(user.uid + random.nextLong() + now());
            sessions.put(session, user.uid);
            info.put("uid", user.uid);
            info.put("session", session);
        }
        return info;
    }

    // ---------------------------------------------------------------- JSON of the DTOs

    private int relation(User viewer, User user) {
        if (viewer == null || viewer == user) {
            return 0;
        }
        boolean mine = follows.containsKey(viewer.uid + ">" + user.uid);
        boolean theirs = follows.containsKey(user.uid + ">" + viewer.uid);
        return (mine ? 1 : 0) | (theirs ? 2 : 0) | (mine && theirs ? 4 : 0);
    }

    JSONObject userJson(User user, User viewer) {
        JSONObject o = new JSONObject();
        o.put("uid", user.uid);
        o.put("nick", user.nick);
        o.put("avatar", user.avatar);
        o.put("gifAvatar", user.gifAvatar);
        o.put("frames", user.frames);
        o.put("width", user.width);
        o.put("height", user.height);
        o.put("flagBits", 0);
        o.put("authInfo", "");
        o.put("gender", user.gender);
        o.put("signature", user.signature);
        o.put("relation", relation(viewer, user));
        return o;
    }

    private JSONArray usersJson(List<User> list, User viewer) {
        JSONArray array = new JSONArray();
        for (User user : list) {
            array.add(userJson(user, viewer));
        }
        return array;
    }

    private JSONObject userDetailJson(User user, User viewer) {
        JSONObject o = userJson(user, viewer);
        long gifs = 0;
        long befaved = 0;
        long favours = 0;
        for (Timeline t : timelines.values()) {
            if (t.status == 0 && t.partyId == null) {
                if (t.uid.equals(user.uid)) {
                    gifs++;
                    befaved += t.favours.size();
                }
                if (favourOf(t, user.uid) != null) {
                    favours++;
                }
            }
        }
        long partys = 0;
        for (Party party : parties.values()) {
            if (party.members.containsKey(user.uid)) {
                partys++;
            }
        }
        o.put("gifs", gifs);
        o.put("befaved", befaved);
        o.put("favours", favours);
        o.put("followed", followList(user.uid, false).size());
        o.put("following", followList(user.uid, true).size());
        o.put("partys", partys);
        o.put("gkeys", user.gkeys);
        o.put("shareurl", base + "/share/user/" + user.uid);
        return o;
    }

    private JSONObject timelineJson(Timeline t, User viewer) {
        JSONObject o = new JSONObject();
        o.put("timelineId", t.tid);
        o.put("user", userJson(users.get(t.uid), viewer));
        o.put("mediaurl", t.mediaurl);
        o.put("mediaType", t.mediaType);
        o.put("text", t.text);
        o.put("width", t.width);
        o.put("height", t.height);
        o.put("frames", t.frames);
        o.put("ctime", t.ctime);
        o.put("status", t.status);
        o.put("partyId", t.partyId);
        List<Comment> comments = newestFirst(t.comments);
        o.put("cmtCount", comments.size());
        o.put("favCount", t.favours.size());
        o.put("favoured", viewer != null && favourOf(t, viewer.uid) != null);
        JSONArray some = new JSONArray();
        for (Comment c : pageByOffset(comments, 0, 3)) {
            some.add(commentJson(c, viewer));
        }
        o.put("comments", some);
        JSONArray favours = new JSONArray();
        for (Favour f : pageByOffset(newestFirst(t.favours), 0, 6)) {
            favours.add(favourJson(f, viewer));
        }
        o.put("favours", favours);
        return o;
    }

    private JSONObject timelineDetailJson(Timeline t, User viewer) {
        JSONObject o = timelineJson(t, viewer);
        o.put("shareurl", base + "/share/timeline/" + t.tid);
        return o;
    }

    private JSONObject timelineResponse(List<Timeline> page, long cursor, User viewer) {
        JSONArray list = new JSONArray();
        for (Timeline t : page) {
            list.add(timelineJson(t, viewer));
        }
        JSONObject o = new JSONObject();
        o.put("timelines", list);
        o.put("maxTimestamp", cursor);
        o.put("minTimestamp", cursor);
        return o;
    }

    private JSONObject commentJson(Comment c, User viewer) {
        JSONObject o = new JSONObject();
        o.put("cid", c.cid);
        o.put("tid", c.tid);
        o.put("user", userJson(users.get(c.uid), viewer));
        o.put("text", c.text);
        o.put("ctime", c.ctime);
        return o;
    }

    private JSONObject favourJson(Favour f, User viewer) {
        JSONObject o = new JSONObject();
        o.put("timelineId", f.tid);
        o.put("user", userJson(users.get(f.uid), viewer));
        o.put("ctime", f.ctime);
        return o;
    }

    private JSONObject partyJson(Party p) {
        JSONObject o = new JSONObject();
        o.put("partyId", p.pid);
        o.put("uid", p.owner);
        o.put("name", p.name);
        o.put("desc", p.desc);
        o.put("cover", p.cover);
        o.put("cFrames", p.cFrames);
        o.put("cWidth", p.cWidth);
        o.put("cHeight", p.cHeight);
        o.put("privacy", p.privacy);
        o.put("publicImg", p.publicImg);
        o.put("allowApply", p.allowApply);
        o.put("status", p.status);
        o.put("gkeys", p.gkeys);
        return o;
    }

    private JSONObject partyDetailJson(Party p, User viewer) {
        JSONObject o = partyJson(p);
        o.put("user", userJson(users.get(p.owner), viewer));
        List<User> members = new ArrayList<User>();
        for (String uid : p.members.keySet()) {
            if (members.size() < 6) {
                members.add(users.get(uid));
            }
        }
        o.put("members", usersJson(members, viewer));
        o.put("participants", p.members.size());
        o.put("applys", p.pending.size());
        o.put("picnum", partyTimelines(p).size());
        o.put("browses", p.browses);
        o.put("master", viewer != null && p.owner.equals(viewer.uid));
        o.put("applyStatus", viewer == null ? -1 : applyStatus(p, viewer.uid));
        o.put("shareUrl", base + "/share/party/" + p.pid);
        JSONObject music = music(p.musicId);
        if (music != null) {
            music.remove("classify");
            o.put("music", music);
        }
        return o;
    }

    private JSONArray partyDetailsJson(List<Party> list, User viewer) {
        JSONArray array = new JSONArray();
        for (Party p : list) {
            array.add(partyDetailJson(p, viewer));
        }
        return array;
    }

    private static int applyStatus(Party p, String uid) {
        if (p.members.containsKey(uid)) {
            return 1;
        }
        if (p.pending.containsKey(uid)) {
            return 0;
        }
        Integer outcome = p.outcome.get(uid);
        return outcome == null ? -1 : outcome;
    }

    private JSONObject topicJson(String topic) {
        JSONObject o = new JSONObject();
        o.put("topic", topic);
        o.put("gifs", select(null, null, topic).size());
        o.put("shareUrl", base + "/share/topic/" + topic);
        return o;
    }

    // ---------------------------------------------------------------- messages and pushes

    private static int category(int type) {
        if (type == 1 || type == 2) {
            return type;
        }
        if (type == 3 || type == 6) {
            return 3;
        }
        if (type == 4 || type == 5) {
            return 4;
        }
        return String.valueOf(type).startsWith("8") ? 8 : 10;
    }

    private int unread(String uid, int category) {
        int count = 0;
        for (Message m : messages) {
            if (m.to.equals(uid) && m.status == 0 && (category == 0 || category(m.type) == category)) {
                count++;
            }
        }
        return count;
    }

    /** Writes an inbox message from one user to another and pushes its notification (type 231). */
    private void notify(String to, User from, int type, String content, Timeline t, Party p) {
        User target = users.get(to);
        if (target == null || to.equals(from.uid)) {
            return;
        }
        Message m = new Message();
        m.ctime = now();
        m.to = to;
        m.from = from.uid;
        m.type = type;
        m.content = content;
        m.tid = t == null ? null : t.tid;
        m.partyId = p == null ? null : p.pid;
        messages.add(m);
        if (im == null || !target.apnsOpen) {
            return;
        }
        String category = String.valueOf(category(type));
        JSONObject params = new JSONObject();
        params.put("subType", category);
        params.put("notificationType", category);
        JSONObject apns = new JSONObject();
        apns.put("title", "Kuaipai");
        apns.put("content", from.nick + (type == 2 ? ": " : " ") + content);
        apns.put("badges", unread(to, 0));
        apns.put("params", params);
        JSONObject push = new JSONObject();
        push.put("id", "m" + nextId());
        push.put("type", 231);
        push.put("ack", true);
        push.put("system", false);
        push.put("partyId", p == null ? "" : p.pid);
        push.put("subType", category(type));
        push.put("apns", apns);
        im.push(to, push, true);
    }

    /** Pushes a party event (235 closed, 236 new picture) to its members and viewers, not to the actor. */
    private void pushParty(Party p, int type, String actor) {
        if (im == null) {
            return;
        }
        Set<String> targets = new HashSet<String>(p.members.keySet());
        targets.addAll(p.viewers);
        targets.remove(actor);
        for (String uid : targets) {
            JSONObject push = new JSONObject();
            push.put("id", "m" + nextId());
            push.put("type", type);
            push.put("ack", false);
            push.put("partyId", p.pid);
            im.push(uid, push, false);
        }
    }

    private JSONObject messageJson(Message m, User viewer) {
        JSONObject o = new JSONObject();
        o.put("type", m.type);
        o.put("status", m.status);
        o.put("user", userJson(users.get(m.from), viewer));
        o.put("ctime", m.ctime);
        o.put("content", m.content);
        Timeline t = m.tid == null ? null : timelines.get(m.tid);
        if (t != null) {
            o.put("tid", t.tid);
            o.put("mediaurl", t.mediaurl);
            o.put("width", t.width);
            o.put("height", t.height);
            o.put("frames", t.frames);
        }
        if (m.partyId != null) {
            o.put("party", partyJson(parties.get(m.partyId)));
        }
        return o;
    }

    Object messages(Req r) {
        int category = r.integer("type");
        List<Message> mine = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.to.equals(r.user.uid) && category(m.type) == category) {
                mine.add(m);
            }
        }
        JSONArray list = new JSONArray();
        for (Message m : pageByTime(newestFirst(mine), r.num("maxTimestamp"), r.fetch())) {
            list.add(messageJson(m, r.user));
            m.status = 1;
        }
        return list;
    }

    Object unreads(Req r) {
        JSONObject o = new JSONObject();
        o.put("unreadFavours", unread(r.user.uid, 1));
        o.put("unreadComments", unread(r.user.uid, 2));
        o.put("unreadFriends", unread(r.user.uid, 3));
        o.put("unreadCrowdsources", unread(r.user.uid, 4));
        o.put("unreadPartys", unread(r.user.uid, 8));
        return o;
    }

    // ---------------------------------------------------------------- app config

    Object sysConfig(Req r) {
        JSONObject o = new JSONObject();
        o.putAll(seed.getJSONObject("sysConfig"));
        JSONObject dns = new JSONObject();
        dns.put("biz", base);
        dns.put("upcdn", base);
        o.put("dns", dns);
        o.put("wsuris", new String[]{wsUri});
        o.put("tabs", seed.get("userTabs"));
        o.put("topicTabs", seed.get("partyTabs"));
        return o;
    }

    Object operConfig(Req r) {
        JSONObject o = new JSONObject();
        o.put("ads", seed.get("ads"));
        o.put("newbies", seed.get("newbies"));
        o.put("musicClassifies", seed.get("musicClassifies"));
        o.put("maxCreatePartyGkeys", seed.get("maxCreatePartyGkeys"));
        o.put("tabs", seed.get("userTabs"));
        o.put("partyTabs", seed.get("partyTabs"));
        o.put("topicTabs", seed.get("partyTabs"));
        return o;
    }

    Object active(Req r, String device) {
        devices.add(device == null ? "" : device);
        return null;
    }

    // ---------------------------------------------------------------- users

    Object sendAuthCode(Req r) {
        String phone = r.need("phone");
        int type = r.integer("authcodeType");
        User owner = byPhone(phone);
        if (type < 1 || type > 3) {
            throw new ApiError(BAD_PARAMS, "unknown code type");
        }
        if (type == 2 && owner == null) {
            throw new ApiError(NOT_FOUND, "this phone number is not registered");
        }
        if (type != 2 && owner != null) {
            throw new ApiError(CONFLICT, "this phone number is already registered");
        }
        authCodes.put(type + ":" + phone, String.format("%06d", random.nextInt(1000000)));
        return null;
    }

    Object signup(Req r) {
        String phone = r.need("phone");
        String password = r.need("password");
        if (byPhone(phone) != null) {
            throw new ApiError(CONFLICT, "this phone number is already registered");
        }
        if (!seed.getJSONObject("sysConfig").getBooleanValue("hideAuthcode")) {
            useAuthCode(phone, 1, r.str("authcode"));
        }
        User user = newUser("");
        user.phone = phone;
        user.password = password;
        user.countryCode = r.integer("countryCode");
        return sessionInfo(user, true);
    }

    Object signin(Req r) {
        User user = byPhone(r.need("phone"));
        if (user == null || !r.str("password").equals(user.password)) {
            throw new ApiError(WRONG_SECRET, "wrong phone number or password");
        }
        return sessionInfo(user, false);
    }

    Object resetPassword(Req r) {
        String phone = r.need("phone");
        String password = r.need("password");
        User user = byPhone(phone);
        if (user == null) {
            throw new ApiError(NOT_FOUND, "this phone number is not registered");
        }
        useAuthCode(phone, 2, r.str("authcode"));
        user.password = password;
        return sessionInfo(user, false);
    }

    Object bindPhone(Req r) {
        String phone = r.need("phone");
        String password = r.need("password");
        if (byPhone(phone) != null) {
            throw new ApiError(CONFLICT, "this phone number is already registered");
        }
        useAuthCode(phone, 3, r.str("authcode"));
        r.user.phone = phone;
        r.user.password = password;
        return true;
    }

    private User bySocialId(String id, boolean wechat) {
        for (User user : users.values()) {
            if (id.equals(wechat ? user.wechatId : user.weiboId)) {
                return user;
            }
        }
        return null;
    }

    private static String wechatId(Req r) {
        String unionid = r.str("unionid");
        return unionid.isEmpty() ? r.need("openid") : unionid;
    }

    private void checkWechatToken(Req r) {
        if (!r.need("openid").equals(wechatTokens.get(r.str("token")))) {
            throw new ApiError(WRONG_SECRET, "WeChat sign-in expired");
        }
    }

    /** Known Weibo user: a session; unknown: isNew and no session, the client then registers. */
    Object sinaOauth(Req r) {
        r.need("token");
        User user = bySocialId(r.need("tid"), false);
        return sessionInfo(user, user == null);
    }

    Object sinaRegister(Req r) {
        r.need("token");
        User user = bySocialId(r.need("tid"), false);
        if (user != null) {
            return sessionInfo(user, false);
        }
        user = newUser(r.str("name"));
        user.weiboId = r.str("tid");
        user.avatar = r.str("avatar");
        user.signature = r.str("desc");
        user.gender = "m".equals(r.str("gender")) ? 1 : "f".equals(r.str("gender")) ? 2 : 0;
        return sessionInfo(user, true);
    }

    Object wechatOauth(Req r) {
        checkWechatToken(r);
        User user = bySocialId(wechatId(r), true);
        return sessionInfo(user, user == null);
    }

    Object wechatRegister(Req r) {
        checkWechatToken(r);
        User user = bySocialId(wechatId(r), true);
        if (user != null) {
            return sessionInfo(user, false);
        }
        user = newUser(r.str("name"));
        user.wechatId = wechatId(r);
        user.avatar = r.str("avatar");
        user.signature = r.str("desc");
        int sex = r.integer("sex");
        user.gender = sex == 1 || sex == 2 ? sex : 0;
        return sessionInfo(user, true);
    }

    Object logout(Req r) {
        sessions.remove(r.session);
        if (im != null) {
            im.endSession(r.session);
        }
        return true;
    }

    Object setNick(Req r) {
        String nick = r.need("nick");
        User other = byNick(nick);
        if (other != null && other != r.user) {
            throw new ApiError(CONFLICT, "this nickname is taken");
        }
        r.user.nick = nick;
        r.user.mtime = now();
        return null;
    }

    Object setGender(Req r) {
        int gender = r.integer("genderType");
        if (gender != 1 && gender != 2) {
            throw new ApiError(BAD_PARAMS, "unknown gender");
        }
        r.user.gender = gender;
        r.user.mtime = now();
        return null;
    }

    Object setSignature(Req r) {
        r.user.signature = r.str("signature");
        r.user.mtime = now();
        return null;
    }

    Object setAvatar(Req r) {
        r.user.avatar = r.need("avatar");
        r.user.gifAvatar = "";
        r.user.frames = r.user.width = r.user.height = 0;
        r.user.mtime = now();
        return null;
    }

    Object setGifAvatar(Req r) {
        r.user.gifAvatar = r.need("gifAvatar");
        r.user.avatar = r.need("avatar");
        r.user.frames = r.integer("frames");
        r.user.width = r.integer("width");
        r.user.height = r.integer("height");
        r.user.mtime = now();
        return null;
    }

    /** Once a calendar day: 1 golden key, one more for each day in a row, at most 5. */
    Object punch(Req r) {
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long today = (System.currentTimeMillis() + offset) / 86400000L;
        if (r.user.punchDay == today) {
            throw new ApiError(CONFLICT, "already checked in today");
        }
        r.user.punchStreak = r.user.punchDay == today - 1 ? r.user.punchStreak + 1 : 1;
        r.user.punchDay = today;
        int keys = Math.min(r.user.punchStreak, 5);
        r.user.gkeys += keys;
        return keys;
    }

    Object switchApns(Req r) {
        r.user.apnsOpen = r.bool("open", true);
        return true;
    }

    Object uploadContacts(Req r) {
        r.user.contacts = r.str("contacts");
        return true;
    }

    /** An authorisation code for a web page of the app, bound to user, page and app id. */
    Object oauth(Req r) {
        String code = md5(r.user.uid + r.str("website") + r.str("appId") + nextId());
        oauthCodes.put(code, new String[]{r.user.uid, r.str("website"), r.str("appId")});
        return code;
    }

    Object report(Req r, String what, String id) {
        reports.add(new String[]{what, id, r.user.uid, r.str("desc"), r.str("code")});
        return true;
    }

    Object complainUser(Req r) {
        return report(r, "user", user(r.need("uid")).uid);
    }

    Object userConfig(Req r) {
        JSONObject o = new JSONObject();
        o.put("bindedPhone", r.user.phone != null);
        return o;
    }

    Object userDetail(Req r) {
        String uid = r.str("uid");
        if (uid.isEmpty() && r.user == null) {
            throw new ApiError(BAD_PARAMS, "missing uid");
        }
        return userDetailJson(uid.isEmpty() ? r.user : user(uid), r.user);
    }

    /** No user for an unknown nick, with code 0. */
    Object userDetailByNick(Req r) {
        User user = byNick(r.need("nick"));
        return user == null ? null : userDetailJson(user, r.user);
    }

    // ---------------------------------------------------------------- WeChat and Weibo web APIs

    /** oauth2/access_token: the code maps to a stable openid derived from it. */
    synchronized JSONObject wechatToken(String code) {
        JSONObject o = new JSONObject();
        // Unlike WeChat, where a code is good for one exchange only, this stub accepts any
        // non-empty code any number of times. The same code always gives the same openid, because
        // the openid is an MD5 of the code. Each call still issues a fresh access token.
        if (code == null || code.isEmpty()) {
            o.put("errcode", 40029);
            o.put("errmsg", "invalid code");
            return o;
        }
        String openid = "o" + md5("openid:" + code).substring(0, 27);
        String token = md5("token:" + openid + random.nextLong());
        wechatTokens.put(token, openid);
        o.put("access_token", token);
        o.put("expires_in", 7200);
        o.put("refresh_token", md5("refresh:" + token));
        o.put("openid", openid);
        o.put("scope", "snsapi_userinfo");
        o.put("unionid", "u" + md5("unionid:" + openid).substring(0, 27));
        return o;
    }

    synchronized JSONObject wechatUserInfo(String token, String openid) {
        JSONObject o = new JSONObject();
        if (openid == null || !openid.equals(wechatTokens.get(token))) {
            o.put("errcode", 40001);
            o.put("errmsg", "invalid access_token");
            return o;
        }
        // WeChat's sns/userinfo answers with the account's own profile. Here the nickname and sex
        // come from the openid's characters, while province, city, country and picture are fixed
        // values.
        o.put("openid", openid);
        o.put("nickname", "WeChat " + openid.substring(1, 5));
        o.put("sex", 1 + (openid.charAt(5) & 1));
        o.put("province", "Guangdong");
        o.put("city", "Shenzhen");
        o.put("country", "CN");
        o.put("headimgurl", base + "/res/seed/avatar_wechat.png");
        o.put("unionid", "u" + md5("unionid:" + openid).substring(0, 27));
        return o;
    }

    /** users/show: a profile derived from the numeric Weibo uid; null when uid or token is missing. */
    static JSONObject weiboUser(String base, String uid, String token) {
        // Weibo's users/show checks the access token and answers with the actual account. This
        // stub accepts any all-digit uid with any non-empty token and builds the profile from the
        // uid alone.
        if (uid == null || !uid.matches("\\d+") || token == null || token.isEmpty()) {
            return null;
        }
        JSONObject o = new JSONObject();
        o.put("id", Long.parseLong(uid));
        o.put("idstr", uid);
        o.put("name", "Weibo " + uid.substring(Math.max(0, uid.length() - 4)));
        o.put("description", "");
        o.put("gender", uid.hashCode() % 2 == 0 ? "m" : "f");
        o.put("province", "44");
        o.put("city", "3");
        o.put("avatar_hd", base + "/res/seed/avatar_weibo.png");
        return o;
    }

    /**
     * statuses/upload: keeps the status and picture for the Weibo user of a token that the Weibo
     * sign-in issued ("weibo-token-" + uid) and answers the status; an error answer otherwise.
     */
    JSONObject weiboUpload(String token, String text, byte[] pic) {
        JSONObject o = new JSONObject();
        // Weibo accepts only access tokens it has issued itself. This stub accepts any token of
        // the form weibo-token- followed by digits, and it takes the posting user's uid from the
        // token text.
        if (token == null || !token.matches("weibo-token-\\d+")) {
            o.put("error", "invalid_access_token");
            o.put("error_code", 21332);
        } else if (text == null || text.isEmpty() || pic == null) {
            o.put("error", "miss required parameter (status, pic)");
            o.put("error_code", 10016);
        } else {
            String id = nextId();
            o.put("id", Long.parseLong(id));
            o.put("idstr", id);
            o.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(now())));
            o.put("text", text);
            o.put("original_pic", files.put(pic));
            o.put("user", weiboUser(base, token.substring(12), token));
            weiboStatuses.add(o);
            return o;
        }
        o.put("request", "/2/statuses/upload.json");
        return o;
    }

    // ---------------------------------------------------------------- follows

    /** Follows from uid (following) or to uid (fans), newest first. */
    private List<Follow> followList(String uid, boolean following) {
        List<Follow> list = new ArrayList<Follow>();
        for (Follow f : follows.values()) {
            if (uid.equals(following ? f.from : f.to)) {
                list.add(f);
            }
        }
        return newestFirst(list);
    }

    private JSONObject flwResponse(Req r, boolean following) {
        String uid = r.str("uid").isEmpty() && r.user != null ? r.user.uid : user(r.need("uid")).uid;
        long cursor = r.num("maxTimestamp");
        List<Follow> page = pageByTime(followList(uid, following), cursor, r.fetch());
        List<User> list = new ArrayList<User>();
        for (Follow f : page) {
            list.add(users.get(following ? f.to : f.from));
        }
        JSONObject o = new JSONObject();
        o.put("users", usersJson(list, r.user));
        o.put("maxTimestamp", nextCursor(page, cursor));
        return o;
    }

    Object following(Req r) {
        return flwResponse(r, true);
    }

    Object followed(Req r) {
        return flwResponse(r, false);
    }

    private void follow(User from, String to) {
        User target = users.get(to);
        if (target == null || target == from || follows.containsKey(from.uid + ">" + to)) {
            return;
        }
        Follow f = new Follow();
        f.ctime = now();
        f.from = from.uid;
        f.to = to;
        follows.put(from.uid + ">" + to, f);
        notify(to, from, 3, "started following you", null, null);
    }

    Object followAction(Req r) {
        String to = user(r.need("touid")).uid;
        if (to.equals(r.user.uid)) {
            throw new ApiError(BAD_PARAMS, "you cannot follow yourself");
        }
        follow(r.user, to);
        return true;
    }

    Object batchFollow(Req r) {
        for (String to : r.list("touids")) {
            follow(r.user, to);
        }
        return true;
    }

    Object unfollow(Req r) {
        Follow f = follows.remove(r.user.uid + ">" + r.need("touid"));
        if (f != null) {
            f.ctime = now();
            unfollows.add(f);
        }
        return true;
    }

    /** Users followed (or changed) since timepoint, uids unfollowed since then, and the new timepoint. */
    Object syncFollowing(Req r) {
        long since = r.num("timepoint");
        List<User> modifies = new ArrayList<User>();
        for (Follow f : followList(r.user.uid, true)) {
            User user = users.get(f.to);
            if (f.ctime > since || user.mtime > since) {
                modifies.add(user);
            }
        }
        Set<String> deleteds = new HashSet<String>();
        for (Follow f : unfollows) {
            if (f.from.equals(r.user.uid) && f.ctime > since && !follows.containsKey(f.from + ">" + f.to)) {
                deleteds.add(f.to);
            }
        }
        JSONObject o = new JSONObject();
        o.put("modifies", usersJson(modifies, r.user));
        o.put("deleteds", deleteds);
        o.put("timepoint", now());
        return o;
    }

    // ---------------------------------------------------------------- timelines

    /**
     * Live timelines, newest first: of a party (partyId), else public ones (outside parties) whose
     * owner is in owners (null: anyone) and that carry the topic (null: any).
     */
    private List<Timeline> select(Set<String> owners, String partyId, String topic) {
        List<Timeline> list = new ArrayList<Timeline>();
        for (Timeline t : timelines.values()) {
            boolean inScope = partyId == null ? t.partyId == null : partyId.equals(t.partyId);
            if (t.status == 0 && inScope && (owners == null || owners.contains(t.uid))
                    && (topic == null || t.topics.contains(topic))) {
                list.add(t);
            }
        }
        return newestFirst(list);
    }

    private List<Timeline> partyTimelines(Party p) {
        return select(null, p.pid, null);
    }

    private Object timelinePage(Req r, List<Timeline> list, String cursorKey) {
        long cursor = r.num(cursorKey);
        List<Timeline> page = pageByTime(list, cursor, r.fetch());
        return timelineResponse(page, nextCursor(page, cursor), r.user);
    }

    private Object offsetPage(Req r, List<Timeline> list, String cursorKey) {
        long offset = Math.max(0, r.num(cursorKey));
        List<Timeline> page = pageByOffset(list, offset, r.fetch());
        return timelineResponse(page, Math.max(1, offset + page.size()), r.user);
    }

    private Favour favourOf(Timeline t, String uid) {
        for (Favour f : t.favours) {
            if (f.uid.equals(uid)) {
                return f;
            }
        }
        return null;
    }

    private Timeline newTimeline(Req r, String partyId) {
        Timeline t = new Timeline();
        t.tid = nextId();
        t.ctime = now();
        t.uid = r.user.uid;
        t.mediaurl = r.need("mediaurl");
        t.mediaType = r.integer("mediaType");
        t.text = r.str("text");
        t.addr = r.params.getJSONObject("addr");
        t.frames = Math.max(1, r.integer("frames"));
        t.width = r.integer("width");
        t.height = r.integer("height");
        t.partyId = partyId;
        Matcher matcher = TOPIC.matcher(t.text);
        while (matcher.find()) {
            if (!matcher.group(1).trim().isEmpty()) {
                t.topics.add(matcher.group(1).trim());
            }
        }
        for (String id : r.list("stickerTopicIds")) {
            for (JSONObject sticker : stickers.values()) {
                if (id.equals(sticker.getString("stickerTopicId")) && !sticker.getString("topic").isEmpty()) {
                    t.topics.add(sticker.getString("topic"));
                }
            }
        }
        timelines.put(t.tid, t);
        return t;
    }

    Object publish(Req r) {
        Timeline t = newTimeline(r, null);
        for (String uid : r.list("atuids")) {
            notify(uid, r.user, 4, "mentioned you", t, null);
        }
        return timelineDetailJson(t, r.user);
    }

    /** A member's picture in an open party; the first one becomes the cover when it has none. */
    Object publishPartyTimeline(Req r) {
        Party p = openParty(r.need("partyId"));
        if (!p.members.containsKey(r.user.uid)) {
            throw new ApiError(FORBIDDEN, "join the party first");
        }
        Timeline t = newTimeline(r, p.pid);
        if (p.cover == null || p.cover.isEmpty()) {
            p.cover = t.mediaurl;
            p.cFrames = t.frames;
            p.cWidth = t.width;
            p.cHeight = t.height;
        }
        pushParty(p, 236, r.user.uid);
        notify(p.owner, r.user, 86, "posted a picture in " + p.name, t, p);
        return timelineDetailJson(t, r.user);
    }

    Object favour(Req r) {
        Timeline t = timeline(r.need("timelineId"));
        if (t.status != 0) {
            throw new ApiError(NOT_FOUND, "this post was deleted");
        }
        if (favourOf(t, r.user.uid) == null) {
            Favour f = new Favour();
            f.ctime = now();
            f.tid = t.tid;
            f.uid = r.user.uid;
            t.favours.add(f);
            notify(t.uid, r.user, 1, "liked your GIF", t, null);
        }
        return true;
    }

    Object unfavour(Req r) {
        Timeline t = timeline(r.need("timelineId"));
        t.favours.remove(favourOf(t, r.user.uid));
        return true;
    }

    Object comment(Req r) {
        Timeline t = timeline(r.need("timelineId"));
        if (t.status != 0) {
            throw new ApiError(NOT_FOUND, "this post was deleted");
        }
        Comment c = new Comment();
        c.cid = nextId();
        c.ctime = now();
        c.tid = t.tid;
        c.uid = r.user.uid;
        c.text = r.need("text");
        t.comments.add(c);
        comments.put(c.cid, c);
        notify(t.uid, r.user, 2, c.text, t, null);
        for (String uid : r.list("atuids")) {
            if (!uid.equals(t.uid)) {
                notify(uid, r.user, 4, "mentioned you: " + c.text, t, null);
            }
        }
        return commentJson(c, r.user);
    }

    Object delComment(Req r) {
        Comment c = comments.get(r.need("commentId"));
        if (c == null) {
            throw new ApiError(NOT_FOUND, "no such comment");
        }
        Timeline t = timelines.get(c.tid);
        if (!c.uid.equals(r.user.uid) && !t.uid.equals(r.user.uid)) {
            throw new ApiError(FORBIDDEN, "not your comment");
        }
        t.comments.remove(c);
        comments.remove(c.cid);
        return true;
    }

    Object delTimeline(Req r) {
        Timeline t = timeline(r.need("timelineId"));
        if (!t.uid.equals(r.user.uid)) {
            throw new ApiError(FORBIDDEN, "not your post");
        }
        t.status = 2;
        return true;
    }

    Object complainTimeline(Req r) {
        return report(r, "timeline", timeline(r.need("timelineId")).tid);
    }

    Object printTimeline(Req r) {
        return report(r, "print", timeline(r.need("timelineId")).tid);
    }

    Object timelineDetail(Req r) {
        return timelineDetailJson(timeline(r.need("timelineId")), r.user);
    }

    Object moreComments(Req r) {
        JSONArray list = new JSONArray();
        for (Comment c : pageByTime(newestFirst(timeline(r.need("timelineId")).comments), r.num("maxTimestamp"), r.fetch())) {
            list.add(commentJson(c, r.user));
        }
        return list;
    }

    Object moreFavours(Req r) {
        JSONArray list = new JSONArray();
        for (Favour f : pageByTime(newestFirst(timeline(r.need("timelineId")).favours), r.num("maxTimestamp"), r.fetch())) {
            list.add(favourJson(f, r.user));
        }
        return list;
    }

    Object userTimelines(Req r) {
        return timelinePage(r, select(Collections.singleton(user(r.need("uid")).uid), null, null), "maxTimestamp");
    }

    /** The posts a user liked, the latest like first; the cursor is the time of the like. */
    Object favouredTimelines(Req r) {
        String uid = user(r.need("uid")).uid;
        List<Favour> likes = new ArrayList<Favour>();
        for (Timeline t : select(null, null, null)) {
            Favour f = favourOf(t, uid);
            if (f != null) {
                likes.add(f);
            }
        }
        long cursor = r.num("maxTimestamp");
        List<Favour> page = pageByTime(newestFirst(likes), cursor, r.fetch());
        List<Timeline> list = new ArrayList<Timeline>();
        for (Favour f : page) {
            list.add(timelines.get(f.tid));
        }
        return timelineResponse(list, nextCursor(page, cursor), r.user);
    }

    Object followingTimelines(Req r) {
        Set<String> owners = new HashSet<String>();
        owners.add(r.user.uid);
        for (Follow f : followList(r.user.uid, true)) {
            owners.add(f.to);
        }
        return timelinePage(r, select(owners, null, null), "maxTimestamp");
    }

    Object incalescentTimelines(Req r) {
        return timelinePage(r, select(null, null, null), "maxTimestamp");
    }

    Object hotTimelines(Req r) {
        List<Timeline> list = select(null, null, null);
        Collections.sort(list, new Comparator<Timeline>() {
            @Override
            public int compare(Timeline a, Timeline b) {
                return Integer.compare(b.favours.size(), a.favours.size());
            }
        });
        return offsetPage(r, list, "maxTimestamp");
    }

    Object topicTimelines(Req r) {
        return timelinePage(r, select(null, null, r.need("topic")), "maxTimestamp");
    }

    // ---------------------------------------------------------------- topics, recommendations, search

    /** Topic names by the number of posts that carry them. */
    Object topics(Req r) {
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Timeline t : select(null, null, null)) {
            for (String topic : t.topics) {
                counts.put(topic, counts.containsKey(topic) ? counts.get(topic) + 1 : 1);
            }
        }
        List<String> names = new ArrayList<String>(counts.keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.compare(counts.get(b), counts.get(a));
            }
        });
        JSONArray list = new JSONArray();
        for (String name : pageByOffset(names, 0, PAGE)) {
            // AddTagActivity appends the name to the text as it is, and a topic is "#name#" there
            JSONObject o = topicJson(name);
            o.put("topic", "#" + name + "#");
            list.add(o);
        }
        return list;
    }

    Object topic(Req r) {
        return topicJson(r.need("topic"));
    }

    /** Tab 1 online (IM connected, then latest active), 2 newest, 3 most liked; never the viewer. */
    private List<User> recommended(int tab, User viewer) {
        final Map<User, Long> score = new HashMap<User, Long>();
        for (User user : users.values()) {
            if (user != viewer && !user.nick.isEmpty()) {
                long value = tab == 1 ? user.atime + (im != null && im.isOnline(user.uid) ? 1L << 50 : 0)
                        : tab == 3 ? userDetailJson(user, null).getLongValue("befaved") : user.ctime;
                score.put(user, value);
            }
        }
        List<User> list = new ArrayList<User>(score.keySet());
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int order = Long.compare(score.get(b), score.get(a));
                return order != 0 ? order : Long.compare(b.ctime, a.ctime);
            }
        });
        return list;
    }

    private JSONArray recommendUsersJson(List<User> list, User viewer) {
        JSONArray array = new JSONArray();
        for (User user : list) {
            JSONObject o = userJson(user, viewer);
            JSONArray trends = new JSONArray();
            for (Timeline t : pageByOffset(select(Collections.singleton(user.uid), null, null), 0, 3)) {
                trends.add(timelineJson(t, viewer));
            }
            o.put("trends", trends);
            array.add(o);
        }
        return array;
    }

    Object recommends(Req r) {
        return recommendUsersJson(pageByNumber(recommended(r.integer("tab"), r.user), r.integer("page"), r.fetch()), r.user);
    }

    Object recommendBox(Req r) {
        JSONArray boxes = new JSONArray();
        if (r.integer("page") <= 1) {
            for (JSONObject tab : objects(seed.getJSONArray("userTabs"))) {
                JSONObject box = new JSONObject();
                box.put("tab", tab);
                box.put("users", recommendUsersJson(pageByOffset(recommended(tab.getIntValue("tab"), r.user), 0, 6), r.user));
                boxes.add(box);
            }
        }
        return boxes;
    }

    /** Open public parties: tab 1 by viewers online, 2 newest, 3 by pictures, members and visits. */
    Object partyRecommends(Req r) {
        final int tab = r.integer("tab");
        List<Party> list = new ArrayList<Party>();
        for (Party p : parties.values()) {
            if (p.status == 1 && !p.privacy) {
                list.add(p);
            }
        }
        list = newestFirst(list);
        if (tab == 1 || tab == 3) {
            Collections.sort(list, new Comparator<Party>() {
                @Override
                public int compare(Party a, Party b) {
                    return Long.compare(weight(b, tab), weight(a, tab));
                }
            });
        }
        return partyDetailsJson(pageByNumber(list, r.integer("page"), PAGE), r.user);
    }

    private long weight(Party p, int tab) {
        return tab == 1 ? p.viewers.size() : partyTimelines(p).size() * 3 + p.members.size() * 2 + p.browses;
    }

    private List<User> search(Iterable<User> pool, String keywords, User viewer) {
        List<User> found = new ArrayList<User>();
        String needle = keywords.trim().toLowerCase();
        for (User user : pool) {
            if (user != viewer && !user.nick.isEmpty() && user.nick.toLowerCase().contains(needle)) {
                found.add(user);
            }
        }
        return found;
    }

    Object searchUser(Req r) {
        return usersJson(pageByNumber(search(users.values(), r.str("keywords"), r.user), r.integer("page"), r.fetch()), r.user);
    }

    Object searchFans(Req r) {
        List<User> fans = new ArrayList<User>();
        for (Follow f : followList(r.user.uid, false)) {
            fans.add(users.get(f.from));
        }
        return usersJson(pageByNumber(search(fans, r.str("keywords"), r.user), r.integer("page"), PAGE), r.user);
    }

    // ---------------------------------------------------------------- parties

    private void join(Party p, String uid) {
        if (!p.members.containsKey(uid)) {
            Apply member = new Apply();
            member.ctime = now();
            member.uid = uid;
            p.members.put(uid, member);
        }
        p.pending.remove(uid);
        p.outcome.remove(uid);
    }

    Object partyDetail(Req r) {
        return partyDetailJson(party(r.need("partyId")), r.user);
    }

    Object createParty(Req r) {
        Party p = new Party();
        p.pid = nextId();
        p.ctime = now();
        p.owner = r.user.uid;
        p.name = r.need("name");
        p.desc = r.str("desc");
        p.cover = r.str("cover");
        p.cFrames = r.integer("cFrames");
        p.cWidth = r.integer("cWidth");
        p.cHeight = r.integer("cHeight");
        p.privacy = r.bool("privacy", false);
        p.publicImg = r.bool("publicImg", true);
        p.allowApply = r.bool("allowApply", true);
        p.gkeys = Math.max(0, r.integer("gkeys"));
        join(p, r.user.uid);
        parties.put(p.pid, p);
        return partyDetailJson(p, r.user);
    }

    Object modifyParty(Req r) {
        Party p = ownParty(r);
        if (!r.str("name").trim().isEmpty()) {
            p.name = r.str("name").trim();
        }
        if (r.params.containsKey("desc")) {
            p.desc = r.str("desc");
        }
        p.privacy = r.bool("privacy", p.privacy);
        p.publicImg = r.bool("publicImg", p.publicImg);
        p.allowApply = r.bool("allowApply", p.allowApply);
        return partyDetailJson(p, r.user);
    }

    Object closeParty(Req r) {
        Party p = ownParty(r);
        if (p.status == 1) {
            p.status = 0;
            pushParty(p, 235, r.user.uid);
            for (String uid : p.members.keySet()) {
                notify(uid, r.user, 85, "closed the party " + p.name, null, p);
            }
        }
        return true;
    }

    /** A member leaves; the host leaves only a closed party (which takes it off the host's list). */
    Object exitParty(Req r) {
        Party p = party(r.need("pid"));
        if (p.owner.equals(r.user.uid) && p.status == 1) {
            throw new ApiError(FORBIDDEN, "the host closes the party instead");
        }
        if (p.members.remove(r.user.uid) != null) {
            p.outcome.put(r.user.uid, 3);
        }
        return true;
    }

    /** Members invite; an invited user who applies joins at once. */
    Object inviteParty(Req r) {
        Party p = openParty(r.need("pid"));
        if (!p.members.containsKey(r.user.uid)) {
            throw new ApiError(FORBIDDEN, "join the party first");
        }
        for (String uid : r.list("uids")) {
            if (users.containsKey(uid) && !p.members.containsKey(uid)) {
                p.invited.add(uid);
                notify(uid, r.user, 81, "invited you to the party " + p.name, null, p);
            }
        }
        return true;
    }

    Object apply(Req r) {
        Party p = openParty(r.need("pid"));
        String uid = r.user.uid;
        if (p.members.containsKey(uid) || p.pending.containsKey(uid)) {
            return true;
        }
        if (p.invited.contains(uid)) {
            join(p, uid);
            return true;
        }
        if (!p.allowApply) {
            throw new ApiError(FORBIDDEN, "this party takes no requests");
        }
        Apply apply = new Apply();
        apply.ctime = now();
        apply.uid = uid;
        p.pending.put(uid, apply);
        p.outcome.remove(uid);
        notify(p.owner, r.user, 82, "asked to join " + p.name, null, p);
        return true;
    }

    /** Joins with golden keys: the party's price, when it has one, is paid from the user's keys. */
    Object applyV2(Req r) {
        Party p = openParty(r.need("pid"));
        if (!p.members.containsKey(r.user.uid)) {
            if (r.user.gkeys < p.gkeys) {
                throw new ApiError(FORBIDDEN, "not enough golden keys");
            }
            r.user.gkeys -= p.gkeys;
            join(p, r.user.uid);
        }
        return true;
    }

    Object qrcodeInvite(Req r) {
        join(openParty(r.need("pid")), r.user.uid);
        return true;
    }

    private void decide(Party p, User host, String uid, boolean pass) {
        if (p.pending.containsKey(uid)) {
            if (pass) {
                join(p, uid);
            } else {
                p.pending.remove(uid);
                p.outcome.put(uid, 2);
            }
            notify(uid, host, pass ? 83 : 84, (pass ? "let you into " : "declined your request to join ") + p.name, null, p);
        }
    }

    Object passApply(Req r) {
        Party p = ownParty(r);
        for (String uid : r.list("uids")) {
            decide(p, r.user, uid, true);
        }
        return true;
    }

    Object rejectApply(Req r) {
        Party p = ownParty(r);
        for (String uid : r.list("uids")) {
            decide(p, r.user, uid, false);
        }
        return true;
    }

    /** Passes every request made at or before maxTimestmap (all when it is <= 0). */
    Object batchPassApply(Req r) {
        Party p = ownParty(r);
        long until = r.num("maxTimestmap");
        for (Apply apply : new ArrayList<Apply>(p.pending.values())) {
            if (until <= 0 || apply.ctime <= until) {
                decide(p, r.user, apply.uid, true);
            }
        }
        return true;
    }

    Object applies(Req r) {
        Party p = party(r.need("partyId"));
        if (!p.owner.equals(r.user.uid)) {
            throw new ApiError(FORBIDDEN, "only the host can do that");
        }
        JSONArray list = new JSONArray();
        for (Apply apply : pageByTime(newestFirst(p.pending.values()), r.num("maxTimestmap"), PAGE)) {
            JSONObject o = new JSONObject();
            o.put("user", userJson(users.get(apply.uid), r.user));
            o.put("ctime", apply.ctime);
            list.add(o);
        }
        return list;
    }

    /** The host first, then the members who joined last; the cursor is an offset. */
    Object participants(Req r) {
        Party p = party(r.need("partyId"));
        List<User> list = new ArrayList<User>();
        list.add(users.get(p.owner));
        for (Apply member : newestFirst(p.members.values())) {
            if (!member.uid.equals(p.owner)) {
                list.add(users.get(member.uid));
            }
        }
        long offset = Math.max(0, r.num("maxTimestmap"));
        List<User> page = pageByOffset(list, offset, PAGE);
        JSONObject o = new JSONObject();
        o.put("participants", usersJson(page, r.user));
        o.put("maxTimestmap", Math.max(1, offset + page.size()));
        return o;
    }

    Object pastTimelines(Req r) {
        Party p = party(r.need("partyId"));
        if (!p.publicImg && (r.user == null || !p.members.containsKey(r.user.uid))) {
            throw new ApiError(FORBIDDEN, "only members see these pictures");
        }
        return timelinePage(r, partyTimelines(p), "maxTimestmap");
    }

    Object latestTimelines(Req r) {
        return timelinePage(r, partyTimelines(party(r.need("partyId"))), "minTimestmap");
    }

    /** A preview for those outside: the newest 20 pictures, no paging. */
    Object limitedTimelines(Req r) {
        List<Timeline> page = pageByOffset(partyTimelines(party(r.need("partyId"))), 0, PAGE);
        return timelineResponse(page, nextCursor(page, 0), r.user);
    }

    /** The party's most liked pictures; with no partyId, the day's pictures across open public parties. */
    Object selection(Req r) {
        List<Timeline> list = new ArrayList<Timeline>();
        if (r.str("partyId").isEmpty()) {
            long dayAgo = System.currentTimeMillis() - 86400000L;
            for (Party p : parties.values()) {
                if (p.status == 1 && !p.privacy) {
                    for (Timeline t : partyTimelines(p)) {
                        if (t.ctime > dayAgo) {
                            list.add(t);
                        }
                    }
                }
            }
        } else {
            list = partyTimelines(party(r.str("partyId")));
        }
        Collections.sort(list, new Comparator<Timeline>() {
            @Override
            public int compare(Timeline a, Timeline b) {
                return Integer.compare(b.favours.size(), a.favours.size());
            }
        });
        return offsetPage(r, list, "maxTimestmap");
    }

    /** Parties a user hosts or joined, newest first; private ones only for their members. */
    Object partiesByUid(Req r) {
        String uid = user(r.need("uid")).uid;
        List<Party> list = new ArrayList<Party>();
        for (Party p : parties.values()) {
            boolean visible = !p.privacy || (r.user != null && p.members.containsKey(r.user.uid));
            if (p.members.containsKey(uid) && visible) {
                list.add(p);
            }
        }
        return partyDetailsJson(pageByTime(newestFirst(list), r.num("maxTimestmap"), PAGE), r.user);
    }

    Object useMusic(Req r) {
        Party p = ownParty(r);
        String musicId = r.str("musicId");
        if (!musicId.isEmpty() && music(musicId) == null) {
            throw new ApiError(NOT_FOUND, "no such music");
        }
        p.musicId = musicId;
        return true;
    }

    Object enterParty(Req r) {
        Party p = party(r.need("pid"));
        p.viewers.add(r.user.uid);
        p.browses++;
        return null;
    }

    Object leaveParty(Req r) {
        party(r.need("pid")).viewers.remove(r.user.uid);
        return null;
    }

    Object deletePartyTimelines(Req r) {
        Party p = ownParty(r);
        for (String tid : r.list("tids")) {
            Timeline t = timelines.get(tid);
            if (t != null && p.pid.equals(t.partyId)) {
                t.status = 2;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- music and stickers

    private JSONObject music(String musicId) {
        for (JSONObject music : objects(seed.getJSONArray("music"))) {
            if (music.getString("musicId").equals(musicId)) {
                return music.clone();
            }
        }
        return null;
    }

    Object systemMusic(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject music : pageByNumber(objects(seed.getJSONArray("music")), r.integer("page"), PAGE)) {
            JSONObject o = music.clone();
            o.put("id", music.getString("musicId"));
            list.add(o);
        }
        return list;
    }

    Object musicByClassify(Req r) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject music : objects(seed.getJSONArray("music"))) {
            if (music.getString("classify").equals(r.str("classifyId"))) {
                JSONObject o = music.clone();
                o.remove("classify");
                found.add(o);
            }
        }
        return pageByNumber(found, r.integer("page"), PAGE);
    }

    private List<JSONObject> packages() {
        List<JSONObject> list = objects(seed.getJSONArray("stickerPackages"));
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.getLongValue("seq"), b.getLongValue("seq"));
            }
        });
        return list;
    }

    /** Packages by seq, those after the cursor seq. */
    Object allPackages(Req r) {
        long after = r.num("maxTimestmap");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject pack : packages()) {
            if (pack.getLongValue("seq") > after && list.size() < r.fetch()) {
                list.add(pack);
            }
        }
        return list;
    }

    /** A package with a page of its stickers, newest first, older than the cursor. */
    Object packageDetail(Req r) {
        for (JSONObject pack : packages()) {
            if (pack.getString("packageId").equals(r.need("packageId"))) {
                long cursor = r.num("maxTimestmap");
                JSONArray page = new JSONArray();
                for (JSONObject sticker : objects(pack.getJSONArray("stickers"))) {
                    if ((cursor <= 0 || sticker.getLongValue("ctime") < cursor) && page.size() < PAGE) {
                        page.add(sticker);
                    }
                }
                JSONObject o = pack.clone();
                o.put("stickers", page);
                return o;
            }
        }
        throw new ApiError(NOT_FOUND, "no such sticker package");
    }

    /** The user's packages in the user's own order, seq numbered from 1 in that order. */
    Object myPackages(Req r) {
        List<JSONObject> ordered = new ArrayList<JSONObject>();
        List<JSONObject> rest = packages();
        if (r.user.packageOrder != null) {
            for (String id : r.user.packageOrder) {
                for (JSONObject pack : new ArrayList<JSONObject>(rest)) {
                    if (pack.getString("packageId").equals(id)) {
                        ordered.add(pack);
                        rest.remove(pack);
                    }
                }
            }
        }
        ordered.addAll(rest);
        JSONArray list = new JSONArray();
        for (int i = 0; i < ordered.size(); i++) {
            if (i + 1 > r.num("maxSeq") && list.size() < r.fetch()) {
                JSONObject o = ordered.get(i).clone();
                o.put("seq", i + 1);
                list.add(o);
            }
        }
        return list;
    }

    Object exchangePackageIndex(Req r) {
        r.user.packageOrder = r.list("packageIds");
        return true;
    }

    Object mengbans(Req r) {
        return seed.getJSONArray("mengbans");
    }

    Object partyFilters(Req r) {
        return seed.getJSONArray("filters");
    }

    // ---------------------------------------------------------------- uploads and share pages

    private byte[] upload(Req r) {
        if (r.data == null || r.data.length == 0) {
            throw new ApiError(BAD_PARAMS, "missing file");
        }
        return r.data;
    }

    Object uploadFile(Req r) {
        return files.put(upload(r));
    }

    /** The strip and its first frame (the static avatar); the client then calls set_gif_avatar. */
    Object uploadGifAvatar(Req r) {
        byte[] strip = upload(r);
        String gif = files.put(strip);
        String first = files.putFirstFrame(strip, r.integer("width"), r.integer("height"));
        JSONObject o = new JSONObject();
        o.put("gifAvatar", gif);
        o.put("avatar", first != null ? first : gif);
        o.put("frames", r.integer("frames"));
        o.put("width", r.integer("width"));
        o.put("height", r.integer("height"));
        return o;
    }

    /** A plain page for a shared post, party, user or topic (kind/id), or any other page name. */
    synchronized String sharePage(String kind, String id) {
        String title = kind;
        String picture = null;
        if ("timeline".equals(kind) && timelines.containsKey(id)) {
            Timeline t = timelines.get(id);
            title = users.get(t.uid).nick + ": " + t.text;
            picture = t.status == 0 ? t.mediaurl : null;
        } else if ("party".equals(kind) && parties.containsKey(id)) {
            title = parties.get(id).name;
            picture = parties.get(id).cover;
        } else if ("user".equals(kind) && users.containsKey(id)) {
            title = users.get(id).nick;
            picture = users.get(id).avatar;
        } else if ("topic".equals(kind)) {
            title = "#" + id + "# (" + select(null, null, id).size() + ")";
        }
        String safe = title.replace("&", "&amp;").replace("<", "&lt;");
        return "<html><head><meta charset=\"utf-8\"><title>" + safe + "</title></head><body><h1>" + safe + "</h1>"
                + (picture == null || picture.isEmpty() ? "" : "<img src=\"" + picture.replace("\"", "%22") + "\">")
                + "</body></html>";
    }
}
