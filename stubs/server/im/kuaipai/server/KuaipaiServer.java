// Part of the stand-in for the app's server: start/stop, HTTP routing, request signing and the envelope.
package im.kuaipai.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's server on 127.0.0.1: the /top API (form posts with u, s, di, domain, dt, params, st
 * and sk = MD5(uid + key + st), uid empty when signed out; multipart for uploads, file part
 * "data"), the answer {code, msg, data} with HTTP 200, files under /res/, share pages under
 * /share/, the WeChat sns and Weibo users/show and statuses/upload web APIs, and the IM socket
 * that sys config names.
 * Start it, point BusinessDomain.BIZ and UPCDN at {@link #start()}'s URL,
 * HttpConnectionManager.WX_SNS_BASE at URL + "/sns" and WeiboApi.API_SERVER at URL + "/2".
 */
public class KuaipaiServer {
    /** Path under /top/, its sign key(s), and U when a signed-in user is needed. */
    private static final String[] ROUTES = {
            "i_app_query/get_sys_configinfo 4UU90OPYfKb9xPxXS58T",
            "i_app_query/get_oper_configinfo HJrv8cty8gvpLdHJ190O",
            "i_active_action/active Ac9tIvEdHkq3Lp0xWm2N",
            "i_user_action/signup oYexOsMWa496ul1TVVQN",
            "i_user_action/signin fKdtKFLbJ5akO4gDc3AJ",
            "i_user_action/send_authcode CeP3H61JchwTPkmZCiuE",
            "i_user_action/reset_password kljhH61JchwTPkmZoitf",
            "i_user_action/bind_phone po1hipdhvhwTPklwefmk U",
            "i_user_action/sina_oauth fKdtKFLbJ5akO4gDc3AJ",
            "i_user_action/sina_register fKdtKFLbJ5akO4gDc3AJ",
            "i_user_action/wechat_oauth pKdtKFLbJ5akO4gDapod",
            "i_user_action/wechat_register NFLbKFLbJ5akO4gDRigl",
            "i_user_action/logout MNKghfTbkStVGC2V9uu0 U",
            "i_user_action/set_gender DhjlnxtVopRigljwqpod U",
            "i_user_action/set_avatar er34yxtVopRigljwzlkj U",
            "i_user_action/set_gif_avatar 5ak4yxtVopRigljwzVop U",
            "i_user_action/set_nick jknxtVopoTFRljwzLop U",
            "i_user_action/set_signature uknplKYopoTFRljwapod U",
            "i_user_action/punch LJPxipdhv93Y6GBwepom U",
            "i_user_action/switchApns 7rbC3Tw4JATr4QHaejCF U",
            "i_user_action/upload_contacts UD6cMOB5j4IffYvxLLhi U",
            "i_user_action/oauth 87U90OPLKQKb9xPxXS50H U",
            "i_user_action/complain_user 9xPxipdhvhwTPklwepdh U",
            "i_user_query/get_userconfig posjdzwlksghnWKEqnbah U",
            "i_user_query/getDetail Lj1UdzwP0x54nWKEpOnZ",
            "i_user_query/get_detail_by_nick 4j1UdzwP0x54nWK3pOnL",
            "i_follow_query/get_following mnxhkfdqopdjskshAhfcv",
            "i_follow_query/get_followed yuiosdfdG32mnshA4pla",
            "i_follow_query/sync_following 0QxhkfdqopdjskshLOhwq U",
            "i_follow_action/follow vYF0SFD3qTm2F1GTbSYk U",
            "i_follow_action/batch_follow YTf0SFD3qTm2F1GTzlPz U",
            "i_follow_action/unfollow 7T0Rvhjpj55KbEWRrVgt U",
            "i_timeline_action/publish cCzkVazkA2M4neaw50iO U",
            "i_timeline_action/publish_party_timeline cCzkVazkA2M4neaw50i1 U",
            "i_timeline_action/favour 709jko1EJlaKlLgXqmtrs U",
            "i_timeline_action/unfavour 081jko1EJlaKlgWXqmtrs U",
            "i_timeline_action/comment 7e8p5luiYDYy81eqETAw U",
            "i_timeline_action/del_comment 2l1tutedCm7vzGHL4tBz U",
            "i_timeline_action/del_timeline GecUJgECm9t5mL6GPZkd U",
            "i_timeline_action/complain_timeline GecUJgECm9t5mL6GPZkd U",
            "i_timeline_action/print_timeline YTcLKgECm9t5mL34KJS U",
            "i_timeline_query/get_timeline_detail UyweiKQmhdsArtlksHQ",
            "i_timeline_query/get_more_comments mscP0kYS9fMkwfUe5yqE",
            "i_timeline_query/get_more_favours CpnjvXp5AtXZhLdBmoIf",
            "i_timeline_query/get_user_timelines gDtmSXwvgHhdb8s1Soqf",
            "i_timeline_query/get_favoured_timelines EyUGyZpqmWiqY5dVwkGd",
            "i_timeline_query/get_following_timelines_v2 vYIEiKQznpsArtnWOUjQ U",
            "i_timeline_query/get_incalescent_timelines CnL7i5plSSvsIU5ljAEc",
            "i_timeline_query/get_hot_timelines_v2 5NHMxH29IJBvZqaawNVe",
            "i_timeline_query/get_topic_timelines_v2 OQ0kYiKQz9i7APOnWOU4g",
            "i_topic_query/get_topics 0YF0SFD3qTm2FVGTbSYk",
            "i_topic_query/get_topic 1YF0SFD3qTm2FVGTbSYk",
            "i_recommend_query/get_recommends qpsdliiAo1EJ1lolLgXjsg",
            "i_recommend_query/get_party_recommends 1dliliiAo1EJ1lolLgXjsg",
            "i_recommend_query/get_recommend_box 89Lp1dliJAo1EJ1lwopyhk",
            "i_search_query/search_my_fans DStTOCxJtYIhFrW4rMQj U",
            "i_search_query/searchUser ZQMTOCxJtYIhFrW4rMQj",
            "i_message_query/get_messages i0cP0kYS9fMpajUe4ylp U",
            "i_message_query/get_unreads okiosdfdG32mnshA4ptt U",
            "i_party_query/get_party_detail Tm2FSFD3qTm2F1GTbSYk",
            "i_party_query/get_past_timelines 00ii88D3qTm2F1GTbSY1",
            "i_party_query/get_latest_timelines 00ii88D3qTm2F1GTbSY0",
            "i_party_query/get_limited_timelines 9jhy88D3qTm2F1GTbSY2",
            "i_party_query/get_selection 11iilkD3qTm2F1GTbSY5",
            "i_party_query/get_participants E5ii8Tm2F1m2F1GTbdHH",
            "i_party_query/get_apply_by_party jkiilkD3LKJHF1GTbW22 U",
            "i_party_query/get_partys_by_uid GTii8Tm2F1m2F1GTbddd",
            "i_party_query/get_music_by_classify XXiilkD3qTm2F1GTbWL5",
            "i_party_query/get_system_music XXiiCkD3qTO2F1GTbSY5",
            "i_party_action/create_party 222FSFD3qTLJJ1GTb55k|324FSFDl00LJJ1GTbYjo U",
            "i_party_action/modify_party 032FSVB3qTLJJ1GTFS2F U",
            "i_party_action/close_party lJuDD9NHJ2S2F1G017LH U",
            "i_party_action/exit YHDDD5NHJ2S2F1G017Lj U",
            "i_party_action/invite_party D9UF238Nh90Cg8Dd9Ua7Ib U",
            "i_party_action/apply 412KD9UFDFS2F1GTLOVE U",
            "i_party_action/apply_v2 GFHKD9UFD0llF1GT2OV9 U",
            "i_party_action/qrcode_invite RR2KD9UOD2S2F1GTLPP1 U",
            "i_party_action/pass_apply Th2U238NSDFS2F1GTH677 U",
            "i_party_action/reject_apply Th2U238Nh90Cg8Dd9Ua7Ib U",
            "i_party_action/batch_pass_apply JJ1U238NSDFS2F1G1234 U",
            "i_party_action/use_music ZMAwkstLnYBYRbSgG4tW U",
            "i_party_action/enter_party 29UF23KPAPAPg8Dd9Ua7I4 U",
            "i_party_action/leave_party J9UF23KNh90Cg8Dd9Ua7I1 U",
            "i_party_action/delete_party_timelines ngWKNHHHJ2S2F1GP002J U",
            "i_sticker_query/get_all_packages m0cP0kYS9fMkwfUe5yqE",
            "i_sticker_query/get_package_detail 0kYM0kYS9FMkwfUa7Ib",
            "i_sticker_query/get_party_filters m0cP0kYS9fMkwfUe5yui",
            "i_sticker_query/get_mengbans kwfM0kYS9FMkw3U45I2",
            "i_sticker_query/get_my_packages 1NPM0kYS9fMkwfUa7I6 U",
            "i_sticker_action/exchange_package_index xP4kS0rtI7dxMw2QeV9b U",
            "i_resource_action/upload_avatar 6oYbI0BDFVWl7wVTXmZQ U",
            "i_resource_action/upload_gif_avatar hjkbI0BDFVWl7wVTX10E U",
            "i_resource_action/upload_timelinepic ouyPLAnok910EZmhjklD U",
    };

    private final Map<String, String[]> routes = new HashMap<String, String[]>();
    private HttpServer http;
    private ExecutorService workers;
    private ServerState state;
    private String baseUrl;

    public KuaipaiServer() {
        for (String route : ROUTES) {
            String[] parts = route.split(" ");
            routes.put(parts[0], parts);
        }
    }

    /** Starts on free loopback ports; returns the base URL, e.g. http://127.0.0.1:PORT. */
    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        state = new ServerState(baseUrl, new FileStore(baseUrl));
        state.im = new ImServer(state);
        try {
            state.wsUri = state.im.open();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        workers = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "server-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(workers);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    ex.sendResponseHeaders(500, -1);
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
        return baseUrl;
    }

    public synchronized void stop() {
        if (http == null) {
            return;
        }
        http.stop(0);
        workers.shutdownNow();
        try {
            state.im.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http = null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The IM socket's address, as sys config's wsuris gives it. */
    public String getWsUri() {
        return state.wsUri;
    }

    /** The last verification code issued for phone and type (1 sign-up, 2 reset, 3 bind), or null. */
    public String getAuthCode(String phone, int type) {
        return state.authCode(phone, type);
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/res/")) {
            state.files.serve(ex, path.substring(5));
        } else if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/statuses/upload.json")) {
            byte[][] pic = new byte[1][];
            Map<String, String> fields = parseMultipart(FileStore.readAll(ex.getRequestBody()),
                    String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), pic);
            JSONObject status;
            synchronized (state) {
                status = state.weiboUpload(fields.get("access_token"), fields.get("status"), pic[0]);
            }
            send(ex, status.containsKey("error") ? 400 : 200, "application/json; charset=utf-8", status.toJSONString());
        } else if ("POST".equals(ex.getRequestMethod())) {
            api(ex, path.startsWith("/top/") ? path.substring(5) : path.substring(1));
        } else {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/oauth2/access_token")) {
                // WeChat's sns/oauth2/access_token endpoint needs appid, secret and grant_type as
                // well as the code. This stub passes on only the code and ignores the rest.
                send(ex, 200, "application/json; charset=utf-8", state.wechatToken(query.get("code")).toJSONString());
            } else if (path.endsWith("/userinfo")) {
                send(ex, 200, "application/json; charset=utf-8",
                        state.wechatUserInfo(query.get("access_token"), query.get("openid")).toJSONString());
            } else if (path.endsWith("/users/show.json")) {
                JSONObject user = ServerState.weiboUser(baseUrl, query.get("uid"), query.get("access_token"));
                send(ex, user == null ? 400 : 200, "application/json; charset=utf-8",
                        user == null ? "{\"error\":\"invalid uid or access_token\"}" : user.toJSONString());
            } else if (path.startsWith("/share/")) {
                String[] parts = URLDecoder.decode(path.substring(7), "UTF-8").split("/", 2);
                send(ex, 200, "text/html; charset=utf-8", state.sharePage(parts[0], parts.length > 1 ? parts[1] : ""));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        byte[] body = FileStore.readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields;
        byte[][] file = new byte[1][];
        if (type != null && type.startsWith("multipart/")) {
            fields = parseMultipart(body, type, file);
        } else {
            fields = parseForm(new String(body, "UTF-8"));
        }
        JSONObject answer = new JSONObject();
        try {
            Object data;
            synchronized (state) {
                data = call(path, fields, file[0]);
            }
            answer.put("code", 0);
            answer.put("msg", "");
            answer.put("data", data);
        } catch (ServerState.ApiError e) {
            answer.put("code", e.code);
            answer.put("msg", e.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer));
    }

    private Object call(String path, Map<String, String> fields, byte[] file) {
        String[] route = routes.get(path);
        if (route == null) {
            throw new ServerState.ApiError(ServerState.NOT_FOUND, "no such method: " + path);
        }
        String uid = fields.get("u") == null ? "" : fields.get("u");
        String st = fields.get("st");
        boolean signed = false;
        for (String key : route[1].split("\\|")) {
            signed |= st != null && ServerState.md5(uid + key + st).equalsIgnoreCase(fields.get("sk"));
        }
        if (!signed) {
            throw new ServerState.ApiError(ServerState.BAD_SIGNATURE, "bad signature");
        }
        ServerState.User user = state.sessionUser(uid, fields.get("s"));
        if (user == null && route.length > 2) {
            throw new ServerState.ApiError(ServerState.SESSION_INVALID, "please sign in again");
        }
        JSONObject params = fields.get("params") == null ? new JSONObject() : JSON.parseObject(fields.get("params"));
        ServerState.Req r = new ServerState.Req(params, user, fields.get("s"), file);
        ServerState s = state;
        switch (path) {
            case "i_app_query/get_sys_configinfo": return s.sysConfig(r);
            case "i_app_query/get_oper_configinfo": return s.operConfig(r);
            case "i_active_action/active": return s.active(r, fields.get("di"));
            case "i_user_action/signup": return s.signup(r);
            case "i_user_action/signin": return s.signin(r);
            case "i_user_action/send_authcode": return s.sendAuthCode(r);
            case "i_user_action/reset_password": return s.resetPassword(r);
            case "i_user_action/bind_phone": return s.bindPhone(r);
            case "i_user_action/sina_oauth": return s.sinaOauth(r);
            case "i_user_action/sina_register": return s.sinaRegister(r);
            case "i_user_action/wechat_oauth": return s.wechatOauth(r);
            case "i_user_action/wechat_register": return s.wechatRegister(r);
            case "i_user_action/logout": return s.logout(r);
            case "i_user_action/set_gender": return s.setGender(r);
            case "i_user_action/set_avatar": return s.setAvatar(r);
            case "i_user_action/set_gif_avatar": return s.setGifAvatar(r);
            case "i_user_action/set_nick": return s.setNick(r);
            case "i_user_action/set_signature": return s.setSignature(r);
            case "i_user_action/punch": return s.punch(r);
            case "i_user_action/switchApns": return s.switchApns(r);
            case "i_user_action/upload_contacts": return s.uploadContacts(r);
            case "i_user_action/oauth": return s.oauth(r);
            case "i_user_action/complain_user": return s.complainUser(r);
            case "i_user_query/get_userconfig": return s.userConfig(r);
            case "i_user_query/getDetail": return s.userDetail(r);
            case "i_user_query/get_detail_by_nick": return s.userDetailByNick(r);
            case "i_follow_query/get_following": return s.following(r);
            case "i_follow_query/get_followed": return s.followed(r);
            case "i_follow_query/sync_following": return s.syncFollowing(r);
            case "i_follow_action/follow": return s.followAction(r);
            case "i_follow_action/batch_follow": return s.batchFollow(r);
            case "i_follow_action/unfollow": return s.unfollow(r);
            case "i_timeline_action/publish": return s.publish(r);
            case "i_timeline_action/publish_party_timeline": return s.publishPartyTimeline(r);
            case "i_timeline_action/favour": return s.favour(r);
            case "i_timeline_action/unfavour": return s.unfavour(r);
            case "i_timeline_action/comment": return s.comment(r);
            case "i_timeline_action/del_comment": return s.delComment(r);
            case "i_timeline_action/del_timeline": return s.delTimeline(r);
            case "i_timeline_action/complain_timeline": return s.complainTimeline(r);
            case "i_timeline_action/print_timeline": return s.printTimeline(r);
            case "i_timeline_query/get_timeline_detail": return s.timelineDetail(r);
            case "i_timeline_query/get_more_comments": return s.moreComments(r);
            case "i_timeline_query/get_more_favours": return s.moreFavours(r);
            case "i_timeline_query/get_user_timelines": return s.userTimelines(r);
            case "i_timeline_query/get_favoured_timelines": return s.favouredTimelines(r);
            case "i_timeline_query/get_following_timelines_v2": return s.followingTimelines(r);
            case "i_timeline_query/get_incalescent_timelines": return s.incalescentTimelines(r);
            case "i_timeline_query/get_hot_timelines_v2": return s.hotTimelines(r);
            case "i_timeline_query/get_topic_timelines_v2": return s.topicTimelines(r);
            case "i_topic_query/get_topics": return s.topics(r);
            case "i_topic_query/get_topic": return s.topic(r);
            case "i_recommend_query/get_recommends": return s.recommends(r);
            case "i_recommend_query/get_party_recommends": return s.partyRecommends(r);
            case "i_recommend_query/get_recommend_box": return s.recommendBox(r);
            case "i_search_query/search_my_fans": return s.searchFans(r);
            case "i_search_query/searchUser": return s.searchUser(r);
            case "i_message_query/get_messages": return s.messages(r);
            case "i_message_query/get_unreads": return s.unreads(r);
            case "i_party_query/get_party_detail": return s.partyDetail(r);
            case "i_party_query/get_past_timelines": return s.pastTimelines(r);
            case "i_party_query/get_latest_timelines": return s.latestTimelines(r);
            case "i_party_query/get_limited_timelines": return s.limitedTimelines(r);
            case "i_party_query/get_selection": return s.selection(r);
            case "i_party_query/get_participants": return s.participants(r);
            case "i_party_query/get_apply_by_party": return s.applies(r);
            case "i_party_query/get_partys_by_uid": return s.partiesByUid(r);
            case "i_party_query/get_music_by_classify": return s.musicByClassify(r);
            case "i_party_query/get_system_music": return s.systemMusic(r);
            case "i_party_action/create_party": return s.createParty(r);
            case "i_party_action/modify_party": return s.modifyParty(r);
            case "i_party_action/close_party": return s.closeParty(r);
            case "i_party_action/exit": return s.exitParty(r);
            case "i_party_action/invite_party": return s.inviteParty(r);
            case "i_party_action/apply": return s.apply(r);
            case "i_party_action/apply_v2": return s.applyV2(r);
            case "i_party_action/qrcode_invite": return s.qrcodeInvite(r);
            case "i_party_action/pass_apply": return s.passApply(r);
            case "i_party_action/reject_apply": return s.rejectApply(r);
            case "i_party_action/batch_pass_apply": return s.batchPassApply(r);
            case "i_party_action/use_music": return s.useMusic(r);
            case "i_party_action/enter_party": return s.enterParty(r);
            case "i_party_action/leave_party": return s.leaveParty(r);
            case "i_party_action/delete_party_timelines": return s.deletePartyTimelines(r);
            case "i_sticker_query/get_all_packages": return s.allPackages(r);
            case "i_sticker_query/get_package_detail": return s.packageDetail(r);
            case "i_sticker_query/get_party_filters": return s.partyFilters(r);
            case "i_sticker_query/get_mengbans": return s.mengbans(r);
            case "i_sticker_query/get_my_packages": return s.myPackages(r);
            case "i_sticker_action/exchange_package_index": return s.exchangePackageIndex(r);
            case "i_resource_action/upload_gif_avatar": return s.uploadGifAvatar(r);
            case "i_resource_action/upload_avatar": return s.uploadFile(r);
            case "i_resource_action/upload_timelinepic": return s.uploadFile(r);
            default: throw new ServerState.ApiError(ServerState.NOT_FOUND, "no such method: " + path);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    /** Text parts become fields; the part named "data" (Weibo's "pic") is the file. */
    private static Map<String, String> parseMultipart(byte[] body, String type, byte[][] file)
            throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<String, String>();
        String boundary = type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, "ISO-8859-1");
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0 || text.startsWith("--", start)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            String name = headers.replaceFirst("(?is).*content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            // Weibo's statuses/upload reads the picture only from the multipart part named pic.
            // This stub also takes a part named data as the file.
            if ("data".equals(name) || "pic".equals(name)) {
                file[0] = content;
            } else {
                fields.put(name, new String(content, "UTF-8"));
            }
            at = next + 2;
        }
        return fields;
    }
}
