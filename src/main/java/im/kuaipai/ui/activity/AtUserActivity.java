/*
 * Lets the user choose followed users to @-mention and returns them as "user_list". It loads
 * followed users from the local database, preselects those already mentioned in the passed
 * content, and keeps the header count in step with the adapter's choices. Before a user is added,
 * the adapter asks isOverLength, which returns true when the resulting text would fit in 140
 * characters. Search filters inside the adapter, and paged search does nothing.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.model.User;
import im.kuaipai.ui.adapter.AtUserListAdapter;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.TagAtUtil;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * @用户界面Activity
 *
 */
public class AtUserActivity extends BaseSearchActivity {
    private final Logger logger = Logger.getInstance(AtUserActivity.class.getName());

    private AtUserListAdapter atUserListAdapter;
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // content is the text being composed; it is used to preselect users and to measure the
        // length limit.
        content = getStringParam();
        initHeader();
        setKeyDownSearch(true);
        getFollowing();
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        atUserListAdapter = new AtUserListAdapter(this);
        atUserListAdapter.setOnItemClickListener(new AtUserListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, String userName) {
                headerChoosedCount.setText(String.valueOf(atUserListAdapter.getChoosedUsers().size()));
            }

            @Override
            public boolean isOverLength(String userName) {
                // Builds the prospective text: the content, plus "@nick " for each chosen user
                // whose nick does not already appear in the content as a substring, plus
                // "@userName ". For example, 130 characters of content with no other picks and an
                // 8-character name gives 130+1+8+1 = 140, which returns true; a 9-character name
                // gives 141, which returns false.
                StringBuffer stringBuffer = new StringBuffer(content);//@显示内容
                for (int i = 0; i < atUserListAdapter.getChoosedUsers().size(); i++) {
                    if (!content.contains(atUserListAdapter.getChoosedUsers().get(i).getNick())) {
                        stringBuffer.append("@");
                        stringBuffer.append(atUserListAdapter.getChoosedUsers().get(i).getNick());
                        stringBuffer.append(" ");
                    }
                }

                stringBuffer.append("@");
                stringBuffer.append(userName);
                stringBuffer.append(" ");
                return stringBuffer.length() <= 140 ? true : false;
            }
        });

        return atUserListAdapter;
    }

    private void initHeader() {
        headerTitle.setText(R.string.friend);

        headerRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Returns the adapter's chosen users to the caller.
                intent.putExtra("user_list", (ArrayList) atUserListAdapter.getChoosedUsers());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void getFollowing() {
        getDataLayer().getFollowManager().getDbFollowingUsers().compose(bindToLifecycle())
                .compose(SchedulersCompat.<List<User>>applyIoSchedulers())
                .subscribe(new Action1<List<User>>() {
                    @Override
                    public void call(List<User> users) {
                        // The full list is set before the preselection parsed from content, and
                        // preselection happens only when content is not empty.
                        atUserListAdapter.initList(users);
                        if (!TextUtils.isEmpty(content)) {
                            atUserListAdapter.setChoosedUsers(TagAtUtil.parseAtUsers(content));
                            headerChoosedCount.setText(String.valueOf(atUserListAdapter.getChoosedUsers().size()));
                        }
                    }
                }, new Action1<Throwable>() {
                    // Load errors are ignored, which leaves the list empty.
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    @Override
    public void search(String keywords) {
        // Filtering is left entirely to the adapter.
        atUserListAdapter.search(keywords);
    }

    /**
     * No paging: every followed user is loaded at once in getFollowing.
     */
    @Override
    public void search(String keywords, int pageNum) {
    }
}
