package im.kuaipai.ui.adapter;

import static org.junit.Assert.assertEquals;

import com.belvinor.live.top.dto.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HPFansAdapterTest {

    /** The invite list sorts fans by the pinyin of their nicks and indexes them by its first letter. */
    @Test
    public void fansAreSortedAndIndexedByPinyin() {
        List<User> fans = new ArrayList<User>();
        for (String nick : new String[]{"张伟", "zoe", "王芳", "Li Lei", "阿杰"}) {
            User user = new User();
            user.setNick(nick);
            fans.add(user);
        }
        HPFansAdapter adapter = new HPFansAdapter(null);
        adapter.addList(fans);
        // ajie, LiLei, wangfang, zhangwei, zoe
        StringBuilder index = new StringBuilder();
        for (SectionAdapter.Section section : adapter.getSections()) {
            index.append(section.getTitle()).append(section.firstPosition);
        }
        assertEquals("A0L1W2Z3", index.toString());
    }
}
