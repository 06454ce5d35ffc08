/*
 * Tests two things the application's onCreate does. It takes the channel from an entry name inside
 * the file at sourceDir, and it reads a stored account back into TopConfig. The first test
 * rewrites sourceDir and calls onCreate again for each case. The second test signs up, clears
 * TopConfig's uid and session, and reloads the account table before onCreate, in the order a new
 * process would use.
 */
package im.kuaipai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.constant.BusinessDomain;

import im.kuaipai.AppHost;
import im.kuaipai.model.Account;
import im.kuaipai.service.KuaipaiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class KuaipaiAppTest {

    @Test
    public void bootTakesTheChannelFromTheApkMarkerElseLocal() throws Exception {
        KuaipaiApp app = (KuaipaiApp) AppHost.app();
        assertSame(app, KuaipaiApp.instance());
        // The domain is already set by the boot AppHost.app() performed, before any onCreate call
        // made here.
        assertEquals("kuaipai.im", TopConfig.domain);

        // A temporary zip holding one empty META-INF entry becomes the app's sourceDir. onCreate
        // must read the entry name biu_huawei_01 and give the channel huawei.
        File apk = File.createTempFile("channel", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("META-INF/biu_huawei_01"));
        zip.closeEntry();
        zip.close();
        app.getApplicationInfo().sourceDir = apk.getPath();
        app.onCreate();
        assertEquals("huawei", BusinessDomain.CHANNEL);

        // When the path names a file that does not exist, onCreate must give the channel local.
        app.getApplicationInfo().sourceDir = new File(apk.getParentFile(), "missing.apk").getPath();
        app.onCreate();
        assertEquals("local", BusinessDomain.CHANNEL);
    }

    @Test
    public void signedUpAccountIsStoredAndReadBackOnTheNextStart() throws Exception {
        AppHost.get().signUp("13800000101", "secret");
        String uid = TopConfig.uid;
        String session = TopConfig.session;
        assertNotNull(uid);
        List<Account> stored = KuaipaiService.getInstance().getFlyingSysDB().findAll(Account.class);
        // The sign-up must leave exactly one Account row, and its user id must equal the uid now
        // in TopConfig.
        assertEquals(1, stored.size());
        assertEquals(uid, stored.get(0).getUserid());

        // the next start: a new process loads the account table, then the app's onCreate
        TopConfig.uid = null;
        TopConfig.session = null;
        KuaipaiService.getInstance().loadAccount();
        ((KuaipaiApp) AppHost.app()).onCreate();
        assertEquals(uid, TopConfig.uid);
        assertEquals(session, TopConfig.session);
    }
}
