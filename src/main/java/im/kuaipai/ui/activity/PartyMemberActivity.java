/*
 * Shows a party's members in a three-column grid that loads more pages as the user scrolls, and
 * gives the party's creator entries to the apply list and to inviting friends. The PartyDetail
 * passed in the launch bundle drives the first render. A PartyDetail fetched from the party
 * manager then replaces it and updates the title and the apply count. Member pages are requested
 * by the timestamp each response returns, so successive requests build on the shared timeStamp
 * field. Apply-or-reject events posted on the EventBus for the same party lower the shown apply
 * count by one each.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.Participant;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.user.User;
import com.jakewharton.rxbinding.view.RxView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.PartyMemberAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class PartyMemberActivity extends BaseActivity {
    private SuperRecyclerView recyclerView;
    private ImageView backButton;
    private ImageView inviteFriend;
    private TextView title;
    private TextView applyList;
    private PartyMemberAdapter adapter;
    /**
     * Paging cursor for member requests: it starts at 0 for the first page and is replaced by each
     * response's max timestamp.
     */
    private long timeStamp;
    private PartyDetail partyDetail;
    /**
     * Apply count used for the label after apply-or-reject events; it is set only from the
     * refreshed party detail, so it is 0 until that request succeeds.
     */
    private long applyNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_member);
        // initArgs must run first because bindListener and both loads read partyDetail; when it is
        // null they show defaults or do nothing.
        initArgs();
        initView();
        bindListener();
        loadPartyDetail();
        loadFromNetwork();

        // Registration comes after the views exist, since onEventMainThread writes to applyList.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initArgs() {
        Bundle b = getParams_2();
        if (b != null) {
            partyDetail = (PartyDetail) b.getSerializable("partyDetail");
        }
    }

    private void initView() {
        recyclerView = (SuperRecyclerView) findViewById(R.id.data_list);
        backButton = (ImageView) findViewById(R.id.back_button);
        title = (TextView) findViewById(R.id.member_title);
        applyList = (TextView) findViewById(R.id.show_apply_list);
        inviteFriend = (ImageView) findViewById(R.id.invite_friend);

        RippleUtil.setRippleBackground(this, backButton, inviteFriend);

    }

    private void bindListener() {
        // Members are laid out three per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getRecyclerView().getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
        }
        adapter = new PartyMemberAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // Each load-more request reuses loadFromNetwork, which continues from the current
                // timeStamp.
                loadFromNetwork();
            }
        }, 3);

        // throttleFirst passes the first click and drops any others within the next 200 ms, so a
        // double tap acts only once; the other entries below use the same pattern.
        RxView.clicks(backButton).throttleFirst(200L, TimeUnit.MILLISECONDS).compose(this.<Void>bindToLifecycle()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                finish();
            }
        });

        // Uses the participant count from the launch bundle, or 0 when no PartyDetail was passed;
        // loadPartyDetail overwrites it later.
        title.setText(getString(R.string.party_member_title, partyDetail == null ? 0 : partyDetail.getParticipants()));

        // The creator check compares the party's uid with the current user id, ignoring case. Only
        // the creator of a party whose status is 1 sees either entry, and a private party still
        // hides the apply list.
        if (partyDetail != null && partyDetail.getUid().equalsIgnoreCase(KuaipaiService.getInstance().getUserId())) {
            if (partyDetail.getStatus() == 1) {
                applyList.setVisibility(partyDetail.isPrivacy() ? View.GONE : View.VISIBLE);
                // The count appears as a suffix only when it is non-zero: 5 applications gives
                // "(5)", and 0 gives an empty suffix.
                applyList.setText(getString(R.string.party_member_apply, partyDetail.getApplys() == 0 ? "" : "(" + partyDetail.getApplys() + ")"));
                RxView.clicks(applyList)
                        .throttleFirst(200L, TimeUnit.MILLISECONDS)
                        .compose(this.<Void>bindToLifecycle())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                Bundle b = new Bundle();
                                // Passes the apply count from the current partyDetail, not the
                                // event-adjusted applyNum.
                                b.putLong("applyNumber", partyDetail.getApplys());
                                b.putString("partyId", partyDetail.getPartyId());
                                startActivity(ApplyListActivity.class, b);
                            }
                        });
                inviteFriend.setVisibility(View.VISIBLE);
                // 添加邀请所有人的入口图标
                RxView.clicks(inviteFriend)
                        .throttleFirst(200, TimeUnit.MILLISECONDS)
                        .compose(this.<Void>bindToLifecycle())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                Bundle appendInfo = new Bundle();
                                // The invite screen gets the whole PartyDetail plus the FROM_AFTER
                                // origin value, and the tap is logged as a reinvite analytics
                                // event.
                                appendInfo.putSerializable("KEY_PARTY_DETAIL", partyDetail);
                                appendInfo.putInt("KEY_INVITE_FROM", HPInviteActivity.FROM_AFTER);
                                startActivity(HPInviteActivity.class, appendInfo);
                                AnalyseUtil.onEvent(PartyMemberActivity.this, "PARTY_REINVITE_CLICK");
                            }
                        });
            } else {
                applyList.setVisibility(View.GONE);
                inviteFriend.setVisibility(View.GONE);
            }
        } else {
            // hide all
            applyList.setVisibility(View.GONE);
            inviteFriend.setVisibility(View.GONE);
        }
    }

    private void loadFromNetwork() {
        // Without a PartyDetail no request is made, and the more-progress indicator is left as it
        // is.
        if (partyDetail != null) {
            getDataLayer().getPartyManager().participantsRequest(partyDetail.getPartyId(), timeStamp).compose(this.<Participant>bindToLifecycle())
                    .compose(SchedulersCompat.<Participant>applyIoSchedulers())
                    .subscribe(new Action1<Participant>() {
                        @Override
                        public void call(Participant participant) {
                            if (participant != null) {
                                // A null or empty member array adds nothing, but the timestamp
                                // below still advances.
                                if (participant.getParticipants() != null && participant.getParticipants().length > 0) {
                                    List<User> users = Arrays.asList(participant.getParticipants());
                                    adapter.addDataList(users);
                                }
                                // The next page request starts from this value.
                                timeStamp = participant.getMaxTimestmap();
                            }
                            // The more-progress indicator is hidden on success and on error alike.
                            recyclerView.hideMoreProgress();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            recyclerView.hideMoreProgress();
                        }
                    });
        }
    }

    /**
     * 对applyList的显示处理
     * 显示条件: 活动是用户创建 + 活动处于正常状态 + 不是秘密活动
     */
    private void loadPartyDetail() {
        if (partyDetail == null) {
            return;
        }
        // Refreshes the party from the server; a null result or an error leaves the bundle data
        // and the current views unchanged.
        getDataLayer().getPartyManager().partyDetailRequest(partyDetail.getPartyId()).compose(this.<PartyDetail>bindToLifecycle())
                .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
                .subscribe(
                        new Action1<PartyDetail>() {
                            @Override
                            public void call(PartyDetail result) {
                                if (result != null) {
                                    // partyDetail is replaced first because isApplyListVisible and
                                    // the click handlers bound earlier read this field.
                                    partyDetail = result;
                                    // Only the apply list's visibility is recomputed here;
                                    // inviteFriend keeps whatever the bundle data decided in
                                    // bindListener.
                                    applyList.setVisibility(isApplyListVisible() ? View.VISIBLE : View.GONE);
                                    applyList.setText(getString(R.string.party_member_apply, partyDetail.getApplys() == 0 ? "" : "(" + partyDetail.getApplys() + ")"));
                                    title.setText(getString(R.string.party_member_title, partyDetail.getParticipants()));
                                    // Seeds the counter that apply-or-reject events decrement.
                                    applyNum = result.getApplys();
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        }
                );
    }

    /**
     * 判断是否需要显示申请列表的入口
     * 显示条件: 活动是用户创建 + 活动处于正常状态 + 不是秘密活动
     *
     * @return 是否显示申请列表入口
     */
    private boolean isApplyListVisible() {
        // Matches the creator-and-status-1 branch of bindListener combined with its privacy check.
        return partyDetail != null && partyDetail.getUid().equalsIgnoreCase(KuaipaiService.getInstance().getUserId()) &&
                partyDetail.getStatus() == 1 && !partyDetail.isPrivacy();
    }

    public void onEventMainThread(PartyEvent.ApplyOrRejectEvent event) {
        // Events for other parties, or events arriving before any PartyDetail exists, are ignored;
        // party ids are matched ignoring case.
        if (event != null && partyDetail != null && partyDetail.getPartyId().equalsIgnoreCase(event.partyId)) {
            // Each event accounts for one application: with applyNum 3 the label becomes "(2)",
            // and at 0 or below no count is shown.
            applyNum = applyNum - 1;
            applyList.setText(getString(R.string.party_member_apply, applyNum > 0 ? "(" + applyNum + ")" : ""));
        }
    }

}
