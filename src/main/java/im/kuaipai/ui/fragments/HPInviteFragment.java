/*
 * Lists the users the current account follows in a sectioned list and lets the user search fans by
 * keyword. It tracks which users are picked for invitation and sends the invitations for one
 * party. Picks arrive as EventBus InviteFriend events that add or remove users in mInviteList, and
 * they toggle the host activity's complete button. A StartInvite event turns that list into uids
 * for the invite request. mFansList keeps the last loaded list so the adapter can be restored
 * after a search. A separate AsyncTask renders a party card with a QR code into a bitmap and
 * shares it to WeChat.
 */
package im.kuaipai.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.user.FlwResponse;
import com.belvinor.live.top.dto.user.User;
import com.google.zxing.WriterException;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.share.ShareApiService;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.manager.WXApiManager;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.HPInviteActivity;
import im.kuaipai.ui.activity.HiPartyMineActivity;
import im.kuaipai.ui.adapter.HPFansAdapter;
import im.kuaipai.ui.adapter.SectionAdapter;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.QrCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import rx.Subscriber;
import rx.functions.Action1;

public class HPInviteFragment extends BaseFragment {

    private SuperRecyclerView mRecyclerView;

    /**
     * Sent with every search, and nothing in this class changes it, so searches always ask for
     * page 1.
     */
    private int mSearchPage = 1;
    /**
     * Reset to 0 before every load and then overwritten with the response's max timestamp. Only
     * the reset value is ever passed to the request.
     */
    private long mTimestamp = 0;

    private ImageView mClearBtn;

    private EditText mSearchText;

    /**
     * Cache of the last non-empty followed list, used to refill the adapter when a search is
     * cleared or empty.
     */
    private List<User> mFansList = new ArrayList<User>();
    /**
     * Current invitation picks, kept in event order. The uids sent by the StartInvite handler are
     * built from this list.
     */
    private List<User> mInviteList = new ArrayList<User>();

    private HPFansAdapter mAdapter;
    private View mFragmentView;

    private RelativeLayout mInviteWechat;
    private PartyDetail mPartyDetail;

    /**
     * Stays 2 when the fragment has no arguments; if arguments exist but lack the key, it becomes
     * 1. Only 1 opens the party after a successful invite.
     */
    private int mFrom = 2;

    /**
     * Filled in by InviteWechatFriendTask.onPostExecute right before sharing.
     */
    private ShareMessage mShareMessage;
    private SectionAdapter mSectionAdapter;

    public HPInviteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated view reuses it. Argument parsing, EventBus
        // registration and the first load then happen once per instance, which matches the single
        // unregister in onDestroy.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_hiparty_invite_friend, container, false);
            initArgs();
            // Must precede loadFansList, whose callbacks use mAdapter and mRecyclerView.
            initView(mFragmentView);
            EventBus.getDefault().register(this);
            loadFansList();
        }

        return mFragmentView;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mPartyDetail = (PartyDetail) getArguments().getSerializable("KEY_PARTY_DETAIL");
            mFrom = getArguments().getInt("KEY_INVITE_FROM", 1);
        }

    }

    private void initView(View view) {
        mInviteWechat = (RelativeLayout) view.findViewById(R.id.invite_wechat);
        mRecyclerView = (SuperRecyclerView) view.findViewById(R.id.fans_list);
        mSearchText = (EditText) view.findViewById(R.id.search_text);
        mClearBtn = (ImageView) view.findViewById(R.id.clear_button);

        LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(),
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);

        mAdapter = new HPFansAdapter(getBaseActivity());
        // SectionAdapter wraps HPFansAdapter. Every content change below is followed by
        // setSection(mAdapter.getSections()) so the headers match the rows.
        mSectionAdapter = new SectionAdapter(getBaseActivity(), R.layout.item_hp_fans_section, R.id.hp_fans_section_text, mAdapter);
        mRecyclerView.setAdapter(mSectionAdapter);

        // Pull-to-refresh reloads the whole followed list, replacing any search results shown.
        mRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFansList();
            }
        });
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the search box holds text.
                if (TextUtils.isEmpty(s)) {

                    mClearBtn.setVisibility(View.GONE);
                } else {
                    mClearBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of ENTER is handled. Returning false lets the key event
                // continue to the default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    getBaseActivity().hideSoftInput(mSearchText);

                    // The emptiness test uses the raw text, while the query sent is trimmed. An
                    // empty box instead restores the cached followed list.
                    if (!TextUtils.isEmpty(mSearchText.getText().toString())) {
                        getDataLayer().getSearchManager().searchFansRequest(mSearchText.getText().toString().trim(), mSearchPage)
                                .compose(HPInviteFragment.this.<List<User>> bindToLifecycle())
                                .compose(SchedulersCompat.<List<User>>applyIoSchedulers())
                                .subscribe(new Subscriber<List<User>>() {
                                    @Override
                                    public void onStart() {
                                        LoadingDialog.startLoading(getBaseActivity(), getString(R.string.hiparty_invite_search_friend));
                                    }

                                    @Override
                                    public void onCompleted() {
                                        LoadingDialog.stopLoading();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        LoadingDialog.stopLoading();
                                        ToastUtil.showToast(R.string.hiparty_invite_search_not_found);
                                    }

                                    @Override
                                    public void onNext(List<User> users) {

                                        // Only a non-empty result replaces the list. A null or
                                        // empty result keeps the previous rows and shows the
                                        // not-found toast, as a request error does.
                                        if (users != null && users.size() > 0) {
                                            mAdapter.clearList();
                                            mAdapter.addList(users);
                                            mSectionAdapter.setSection(mAdapter.getSections());
                                        }

                                        if (users == null || users.size() == 0) {
                                            ToastUtil.showToast(R.string.hiparty_invite_search_not_found);
                                        }

                                    }
                                });
                    } else {
                        mAdapter.clearList();
                        mAdapter.addList(mFansList);
                        mSectionAdapter.setSection(mAdapter.getSections());
                    }
                }
                return false;
            }
        });

        // Clearing the text also fires afterTextChanged, which hides this button, and the cached
        // followed list is shown again.
        mClearBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchText.setText("");
                mAdapter.clearList();
                mAdapter.addList(mFansList);
                mSectionAdapter.setSection(mAdapter.getSections());
            }
        }));

        // WeChat availability is checked once, when the view is built; the entry is hidden if
        // WeChat is not installed.
        if (WXApiManager.getInstance().isWxInstalled()) {
            mInviteWechat.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToWechat();
                }
            }));
            mInviteWechat.setVisibility(View.VISIBLE);
        } else {
            mInviteWechat.setVisibility(View.GONE);
        }
    }

    private void shareToWechat() {

        // Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
        // serial executor.
        new InviteWechatFriendTask(mPartyDetail, getBaseActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void loadFansList() {

        mTimestamp = 0;

        // Requests up to 100 followed users from timestamp 0; no later pages are requested here.
        getDataLayer().getFollowManager().followedRequest(mTimestamp, 100)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<FlwResponse>applyIoSchedulers())
                .subscribe(new Action1<FlwResponse>() {
                               @Override
                               public void call(FlwResponse flwResponse) {

                                   if (flwResponse != null) {
                                       mTimestamp = flwResponse.getMaxTimestamp();

                                       // A null response or an empty user array leaves both the
                                       // adapter and mFansList unchanged. The adapter is notified
                                       // explicitly after the list is added.
                                       if (flwResponse.getUsers() != null && flwResponse.getUsers().length > 0) {
                                           mAdapter.clearList();
                                           mAdapter.addList(Arrays.asList(flwResponse.getUsers()), false);
                                           mSectionAdapter.setSection(mAdapter.getSections());
                                           mAdapter.notifyDataSetChanged();

                                           mFansList.clear();
                                           mFansList.addAll(Arrays.asList(flwResponse.getUsers()));

                                       }
                                   }
                                   // The refresh spinner and load-more progress are reset on
                                   // success and on error alike.
                                   mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                                   mRecyclerView.hideMoreProgress();
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                                mRecyclerView.hideMoreProgress();
                            }
                        });
    }

    /**
     * Delivered by EventBus on the main thread. remove uses equals on User and drops one
     * occurrence; an add for a user already present adds a second entry.
     */
    public void onEventMainThread(HiPartyEvent.InviteFriend event) {
        if (event != null) {
            if (mInviteList == null) {
                mInviteList = new ArrayList<User>();
            }

            if (event.getInvite()) {
                mInviteList.add(event.getUser());
            } else {
                mInviteList.remove(event.getUser());
            }

            setCompleteBtnStatus();
        }

    }

    private void setCompleteBtnStatus() {
        // The complete button is driven only when the host is HPInviteActivity, and it is enabled
        // while at least one user is picked.
        if (getBaseActivity() instanceof HPInviteActivity) {
            if (mInviteList != null && mInviteList.size() > 0) {
                ((HPInviteActivity) getBaseActivity()).setCompleteBtn(true);
            } else {
                ((HPInviteActivity) getBaseActivity()).setCompleteBtn(false);
            }
        }
    }

    public void onEventMainThread(HiPartyEvent.StartInvite event) {

        // Every early exit stops the loading dialog. With no party detail or no picks, no request
        // is sent.
        if (mInviteList == null || mPartyDetail == null) {
            LoadingDialog.stopLoading();
            return;
        }

        if (mInviteList.size() == 0) {
            // Shows a hint toast when the user starts inviting with nothing picked.
            ToastUtil.showToast("至少选择一个好友");
            LoadingDialog.stopLoading();
            return;
        }

        // Builds the uid array in pick order, one uid per entry in mInviteList.
        String[] uids = new String[mInviteList.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = mInviteList.get(i).getUid();
        }

        getDataLayer().getPartyManager().invitePartyAction(mPartyDetail.getPartyId(), uids)
                .compose(this.<Boolean>bindToLifecycle())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onStart() {
                        LoadingDialog.startLoading(getContext());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    // A failed invite only closes the loading dialog, and the screen stays open.
                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.stopLoading();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        LoadingDialog.stopLoading();
                        // A from value of 1 (set by the creation screen) opens the party; any
                        // other value finishes this activity.
                        if (mFrom == 1) {
                            getBaseActivity().startPartyActivity(mPartyDetail.getPartyId());
                        } else {
                            getBaseActivity().finish();
                        }
                    }
                });

    }

    /**
     * Scans the shared activity stack for a HiPartyMineActivity. In either branch it returns
     * RESULT_OK with the party detail under KEY_PARTY_DETAIL and finishes the host activity.
     */
    public void backToPreviousActivity() {

        boolean isStartMineActivity = false;
        Stack<Activity> mActivityStack = ActivityManager.getInstance().mActivityStack;
        if (mActivityStack != null && mActivityStack.size() > 0) {
            for (int i = mActivityStack.size() - 1; i >= 0; i--) {
                if (mActivityStack.get(i) instanceof HiPartyMineActivity) {
                    isStartMineActivity = true;
                }
            }
        }

        if (isStartMineActivity) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("KEY_PARTY_DETAIL", mPartyDetail);
            intent.putExtras(bundle);
            getBaseActivity().setResult(Activity.RESULT_OK, intent);
            getBaseActivity().finish();
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("KEY_PARTY_DETAIL", mPartyDetail);
            intent.putExtras(bundle);
            getBaseActivity().setResult(Activity.RESULT_OK, intent);
            getBaseActivity().finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the single registration done in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * onPreExecute builds an off-screen card on the main thread. doInBackground encodes the share
     * URL as a QR bitmap, and onPostExecute draws the card to a bitmap and shares it. As an inner
     * class it calls the fragment's getResources, getString and getBaseActivity, so the fragment
     * must still be attached when those steps run.
     */
    private class InviteWechatFriendTask extends AsyncTask<Void, Void, Bitmap> {

        private PartyDetail mPartyDetail;
        private BaseActivity mBaseActivity;

        private ImageView mQrcodeView;
        private CardView mCardView;
        private AvatarBiuView mAvatar;
        private TextView mNick;
        private TextView mPartyName;
        private LinearLayout mScanHint;

        public InviteWechatFriendTask(PartyDetail partyDetail, BaseActivity baseActivity) {
            mPartyDetail = partyDetail;
            mBaseActivity = baseActivity;
        }

        @Override
        protected void onPreExecute() {
            // Inflated with no parent and never attached to a window, so it has to be measured and
            // laid out by hand below.
            View view = LayoutInflater.from(mBaseActivity).inflate(R.layout.activity_qrcode_party, null, false);
            mQrcodeView = (ImageView) view.findViewById(R.id.qrcode);
            mCardView = (CardView) view.findViewById(R.id.share_card);
            mAvatar = (AvatarBiuView) view.findViewById(R.id.user_avatar);
            mNick = (TextView) view.findViewById(R.id.user_name);
            mPartyName = (TextView) view.findViewById(R.id.party_title);
            mScanHint = (LinearLayout) view.findViewById(R.id.scan_hint);

            // A User holding only the uid and avatar is enough for the avatar view.
            User me = new User();
            me.setUid(KuaipaiService.getInstance().getUserId());
            me.setAvatar(KuaipaiService.getInstance().getAvatar());

            mAvatar.setUser(me);
            String nick = KuaipaiService.getInstance().getName();
            // Falls back to a placeholder name when the account has no name.
            if (TextUtils.isEmpty(nick)) {
                nick = getResources().getString(R.string.null_name);
            }
            mNick.setText(getString(R.string.party_creater, nick));
            mPartyName.setText(mPartyDetail.getName());
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mScanHint.getLayoutParams();
            llp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_normal), 0, getResources().getDimensionPixelSize(R.dimen.margin_normal));
            mScanHint.setLayoutParams(llp);

            // A detached view has never been measured. Measuring and laying it out here gives the
            // card a size, so getWidth and getHeight are usable in onPostExecute.
            if (view.getMeasuredHeight() <= 0) {
                view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }

        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap bitmap = null;

            // Without a share URL, or when QR encoding throws, the bitmap stays null; the card is
            // then still drawn and shared without a QR image.
            if (mPartyDetail != null && !TextUtils.isEmpty(mPartyDetail.getShareUrl())) {
                try {
                    // The QR code is rendered at 270 dp converted to pixels.
                    bitmap = QrCodeUtil.createQrCodeWithUrl(mPartyDetail.getShareUrl(), DisplayUtil.dip2px(270));
                } catch (WriterException e) {
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap != null && mQrcodeView != null) {
                mQrcodeView.setImageBitmap(bitmap);
            }

            if (mCardView != null && mPartyDetail != null) {
                // Scales the card to 600 px wide while keeping its aspect ratio. Example: 900x1200
                // gives 1200*600/900 = 800 px high. Multiplying before dividing keeps the integer
                // result exact here.
                int width = 600;
                // RGB_565 stores no alpha, so any transparent parts of the card are drawn as
                // opaque.
                Bitmap shareBmp = Bitmap.createBitmap(mCardView.getWidth(), mCardView.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(shareBmp);
                mCardView.draw(canvas);
                shareBmp = Bitmap.createScaledBitmap(shareBmp, width, shareBmp.getHeight() * width / shareBmp.getWidth(), true);
                // The scaled bitmap is saved to the cache, and the returned value is passed into
                // the ShareMessage alongside the bitmap.
                String result = PhotoUtil.saveImg2Cache(shareBmp);

                mShareMessage = new ShareMessage(mCardView.getContext().getString(R.string.share_party_qrcode, mPartyDetail.getName()),
                        mCardView.getContext().getString(R.string.weibo_share_party_qrcode_desc, mPartyDetail.getName()),
                        "", mPartyDetail.getShareUrl(), shareBmp, result, false);

                // Flags the message as a QR bitmap share and records the final scaled size.
                mShareMessage.qrcodeBmp = true;

                mShareMessage.width = shareBmp.getWidth();
                mShareMessage.height = shareBmp.getHeight();

                ShareApiService.getInstance().shareWithWeixin(getBaseActivity(), mShareMessage);
            }
        }
    }


}
