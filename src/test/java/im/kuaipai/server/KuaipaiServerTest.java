package im.kuaipai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinor.flying.im.tool.IMListener;
import com.belvinor.flying.im.tool.TopIM;
import com.belvinor.flying.sec.MD5Helper;
import com.belvinor.flying.top.android.SyncCallback;
import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.party.Participant;
import com.belvinor.live.top.dto.party.PartyApply;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.timeline.TimelineDetail;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.dto.user.FlwResponse;
import com.belvinor.live.top.dto.user.SessionInfo;
import com.belvinor.live.top.dto.user.User;
import com.belvinor.live.top.rpc.IPartyAction;
import com.belvinor.live.top.rpc.IPartyQuery;
import com.belvinor.live.top.rpc.IResourceAction;
import com.belvinor.live.top.rpc.ITimelineAction;
import com.belvinor.live.top.rpc.ITimelineQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The backend replacement through the app's rpc proxies and TopProxyBase, signed as the app signs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KuaipaiServerTest {

    private KuaipaiServer server;
    private TopIM im;
    private int phones;

    @Before
    public void setUp() throws Exception {
        server = new KuaipaiServer();
        BusinessDomain.BIZ = BusinessDomain.UPCDN = server.start();
        TopConfig.deviceId = "dev1";
        TopConfig.domain = "kuaipai";
        TopConfig.deviceType = 1;
        signOut();
    }

    @After
    public void tearDown() {
        if (im != null) {
            im.destroy();
        }
        server.stop();
        signOut();
    }

    @Test
    public void signsUpWithIssuedCodeAndSignsIn() {
        String phone = "13800000001";
        call(Void.class, "i_user_action/send_authcode", "CeP3H61JchwTPkmZCiuE", "phone", phone, "authcodeType", 1).get();
        String code = server.getAuthCode(phone, 1);
        Sync<SessionInfo> wrong = signup(phone, code.equals("000000") ? "111111" : "000000");
        assertNotEquals(0, wrong.code);
        assertNull(wrong.result);

        SessionInfo created = signup(phone, code).get();
        assertTrue(created.isIsNew());
        SessionInfo signedIn = call(SessionInfo.class, "i_user_action/signin", "fKdtKFLbJ5akO4gDc3AJ", "phone", phone,
                "countryCode", 86, "password", MD5Helper.getMD5("secret")).get();
        assertEquals(created.getUid(), signedIn.getUid());
        assertFalse(signedIn.isIsNew());
        assertNotEquals(0, call(SessionInfo.class, "i_user_action/signin", "fKdtKFLbJ5akO4gDc3AJ", "phone", phone,
                "countryCode", 86, "password", MD5Helper.getMD5("wrong")).code);

        signIn(signedIn);
        Sync<TimelineResponse> feed = new Sync<TimelineResponse>();
        ITimelineQuery.get_following_timelines_v2(0, 20, feed);
        assertEquals(0, feed.get().getTimelines().length);
    }

    @Test
    public void followShowsOnFollowingPage() {
        SessionInfo star = newUser();
        SessionInfo fan = newUser();
        signIn(fan);
        assertEquals(Boolean.TRUE, call(Boolean.class, "i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk",
                "touid", star.getUid()).get());

        FlwResponse page = call(FlwResponse.class, "i_follow_query/get_following", "mnxhkfdqopdjskshAhfcv",
                "maxTimestamp", 0, "fetch", 20, "uid", fan.getUid()).get();
        assertEquals(1, page.getUsers().length);
        assertEquals(star.getUid(), page.getUsers()[0].getUid());
    }

    @Test
    public void publishedPostReachesFollowerAndCountsComments() {
        SessionInfo star = newUser();
        SessionInfo fan = newUser();
        signIn(fan);
        call(Boolean.class, "i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk", "touid", star.getUid()).get();

        signIn(star);
        Sync<String> upload = new Sync<String>();
        IResourceAction.upload_timelinepic(new byte[]{'G', 'I', 'F', '8', '9', 'a'}, upload);
        Sync<TimelineDetail> post = new Sync<TimelineDetail>();
        ITimelineAction.publish(upload.get(), 1, "at the beach", null, 6, new String[0], 240, 240, new String[0], post);
        String tid = post.get().getTimelineId();

        signIn(fan);
        Timeline seen = followingTimelines()[0];
        assertEquals(tid, seen.getTimelineId());
        assertEquals(0, seen.getCmtCount());
        Sync<TimelineComment> comment = new Sync<TimelineComment>();
        ITimelineAction.comment(tid, "nice", new String[0], comment);
        comment.get();
        assertEquals(1, followingTimelines()[0].getCmtCount());
    }

    @Test
    public void passedApplicantBecomesParticipant() {
        SessionInfo host = newUser();
        SessionInfo guest = newUser();
        signIn(host);
        Sync<PartyDetail> created = new Sync<PartyDetail>();
        IPartyAction.create_party("Beach", "sun", "", 0, 0, 0, false, true, true, created);
        String pid = created.get().getPartyId();

        signIn(guest);
        Sync<Boolean> applied = new Sync<Boolean>();
        IPartyAction.apply(pid, applied);
        assertEquals(Boolean.TRUE, applied.get());
        assertFalse(participants(pid).contains(guest.getUid()));

        signIn(host);
        Sync<PartyApply[]> applies = new Sync<PartyApply[]>();
        IPartyQuery.get_apply_by_party(pid, 0, applies);
        assertEquals(guest.getUid(), applies.get()[0].getUser().getUid());
        Sync<Boolean> passed = new Sync<Boolean>();
        IPartyAction.pass_apply(pid, new String[]{guest.getUid()}, passed);
        assertEquals(Boolean.TRUE, passed.get());
        assertTrue(participants(pid).contains(guest.getUid()));
    }

    @Test
    public void pushReachesConnectedSocketAndAckedPushIsNotResent() {
        SessionInfo star = newUser();
        SessionInfo fan = newUser();
        final List<String> events = new CopyOnWriteArrayList<String>();
        im = new TopIM();
        im.connect(server.getWsUri(), new IMListener() {
            @Override public void onOpen() { events.add("open"); }
            @Override public void onConnectError(Throwable e) { events.add("error " + e); }
            @Override public void onClose(int code, String reason) { events.add("close " + code); }
            @Override public void onRawMessage(String content) { events.add(content); }
            @Override public void onLoadoffOK() { events.add("loadoff"); }
            @Override public void onKickout() { events.add("kickout"); }
        }, star.getUid(), star.getSession(), "kuaipai", "dev1", "", 1, 30);
        awaitEvents(events, 1);
        im.loadoff(); // answered once the server has taken the socket
        awaitEvents(events, 2);
        assertEquals("loadoff", events.get(1));

        signIn(fan);
        call(Boolean.class, "i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk", "touid", star.getUid()).get();
        awaitEvents(events, 3);
        JSONObject push = JSON.parseObject(events.get(2));
        assertEquals(231, push.getIntValue("type"));

        im.ack(push.getString("id"));
        im.loadoff();
        awaitEvents(events, 4);
        assertEquals("loadoff", events.get(3));
    }

    private static void awaitEvents(List<String> events, int count) {
        long deadline = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(events.toString(), events.size() >= count);
    }

    private Timeline[] followingTimelines() {
        Sync<TimelineResponse> feed = new Sync<TimelineResponse>();
        ITimelineQuery.get_following_timelines_v2(0, 20, feed);
        return feed.get().getTimelines();
    }

    private List<String> participants(String pid) {
        Sync<Participant> page = new Sync<Participant>();
        IPartyQuery.get_participants(pid, 0, page);
        List<String> uids = new ArrayList<String>();
        for (User user : page.get().getParticipants()) {
            uids.add(user.getUid());
        }
        return uids;
    }

    private SessionInfo newUser() {
        String phone = "1390000" + (1000 + ++phones);
        signOut();
        call(Void.class, "i_user_action/send_authcode", "CeP3H61JchwTPkmZCiuE", "phone", phone, "authcodeType", 1).get();
        return signup(phone, server.getAuthCode(phone, 1)).get();
    }

    private Sync<SessionInfo> signup(String phone, String authcode) {
        return call(SessionInfo.class, "i_user_action/signup", "oYexOsMWa496ul1TVVQN", "phone", phone, "countryCode", 86,
                "password", MD5Helper.getMD5("secret"), "authcode", authcode);
    }

    private static void signIn(SessionInfo session) {
        TopConfig.uid = session.getUid();
        TopConfig.session = session.getSession();
    }

    private static void signOut() {
        TopConfig.uid = null;
        TopConfig.session = null;
    }

    /** An endpoint that no rpc proxy covers, signed and posted by TopProxyBase as the proxies do. */
    private <T> Sync<T> call(Class<T> type, String path, String key, Object... params) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        Sync<T> result = new Sync<T>();
        Top.post(map, BusinessDomain.BIZ + "/top/" + path, result, type, key);
        return result;
    }

    private static class Top extends TopProxyBase {
        static <T> void post(Map<String, Object> params, String url, Sync<T> callback, Class<?> type, String key) {
            request(params, url, callback, type, 10, key, false);
        }
    }

    /** Runs inline on the calling thread; get() fails on an error answer. */
    private static class Sync<T> extends SyncCallback<T> {
        T result;
        int code;
        String msg;

        @Override
        public void onSuccess(T value) {
            result = value;
        }

        @Override
        public void onFailed(int errorCode, String message) {
            code = errorCode;
            msg = message;
        }

        T get() {
            assertEquals(msg, 0, code);
            return result;
        }
    }
}
