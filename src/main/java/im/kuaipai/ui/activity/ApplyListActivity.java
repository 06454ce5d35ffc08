/*
 * Lists the applications to a party page by page and lets the host accept them all. The party id
 * and application count come from a params bundle; failing that, a bare string param supplies the
 * id, and the count is set to -1, meaning it will be fetched from the party detail.
 * loadDataFromNet runs on create and whenever the list asks for more, using timeStamp as a cursor
 * that advances to the last item's ctime. The accept-all button is enabled by the first non-empty
 * page and disabled on ApplyListEmptyEvent.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.PartyApply;
import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.manager.PartyManager;
import im.kuaipai.ui.adapter.ApplyListAdapter;
import im.kuaipai.ui.views.DividerItemDecoration;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.RippleUtil;

import java.util.List;

public class ApplyListActivity extends BaseActivity{

	private TextView acceptAll;
	private ImageView backBtn;
	private SuperRecyclerView recyclerView;
	private ApplyListAdapter adapter;
	/**
	 * Paging cursor: 0 requests the first page; after each non-empty page, it holds the ctime of
	 * that page's last item.
	 */
	private long timeStamp = 0;// 上一次的时间戳

	private long applyNumber; // 申请数量
	private String partyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_list);
		initArgs();
		initView();
		bindListener();
		loadDataFromNet();

		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void initArgs() {
		Bundle params = getParams_2();
		if (params != null) {
			applyNumber = params.getLong("applyNumber", 0);
			partyId = params.getString("partyId");
		} else {
			String partyID = getStringParam();
			if (!TextUtils.isEmpty(partyID)) {
				this.partyId = partyID;
				// -1 marks the count as unknown, which makes loadDataFromNet fetch the party
				// detail.
				this.applyNumber = -1;
			}
		}
	}

	private void initView(){
		backBtn = (ImageView) findViewById(R.id.back_button);
		acceptAll = (TextView) findViewById(R.id.accept_all_apply);
		recyclerView = (SuperRecyclerView) findViewById(R.id.data_list);

		RippleUtil.setRippleBackground(this, backBtn, acceptAll);
	}

	private void bindListener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		acceptAll.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the adapter's first timestamp together with the party id; the screen
				// closes only if the call reports true.
				PartyManager.getInstance().acceptAllApply(partyId, adapter.getFirstTimeStamp(), new BaseManager.CallBack<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						if (result){
							finish();
						}
					}
				});
			}
		}));

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.getRecyclerView().setHasFixedSize(false);

		//设置分割线
		recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_apply_divider)));

		RecyclerView.ItemAnimator itemAnimator = recyclerView.getRecyclerView().getItemAnimator();
		if (itemAnimator instanceof SimpleItemAnimator){
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
		}

		adapter = new ApplyListAdapter(partyId);
		recyclerView.setAdapter(adapter);
		recyclerView.setupMoreListener(new OnMoreListener() {
			@Override
			public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
				// Each request for more reuses loadDataFromNet with the current cursor.
				loadDataFromNet();
			}
		}, 8);
		recyclerView.setEmptyText("没有新的申请者(=ﾟωﾟ)ﾉ");
	}

	private void loadDataFromNet(){
		PartyManager.getInstance().getApplyList(this.partyId, this.timeStamp, new BaseManager.CallBack<List<PartyApply>>() {

			// Captures the cursor the request was made with. If timeStamp has moved on before the
			// reply arrives, the reply is dropped. For example, if two requests are sent at 0 and
			// the first sets timeStamp to T, the second sees 0 != T and is ignored instead of
			// appending duplicates.
			private long stamp = timeStamp;

			@Override
			public void onSuccess(List<PartyApply> result) {
				if (stamp != timeStamp){
					return;
				}
				if (result != null && !result.isEmpty()){
					// Only the first page enables accept-all; later pages leave the button as it
					// is.
					if (timeStamp == 0){ // 初始的列表
						acceptAll.setEnabled(true);
						acceptAll.setTextColor(getResources().getColor(R.color.base_cyan));
					}
					// The next request continues from the ctime of the last item on this page.
					timeStamp = result.get(result.size() - 1).getCtime();
					adapter.addDataList(result);
				}
				// The more-progress indicator is hidden even when the page is empty or null.
				recyclerView.hideMoreProgress();
			}

			@Override
			public void onFailed(int code, String msg) {
				super.onFailed(code, msg);
				recyclerView.hideMoreProgress();
			}
		});

		// While the count is still -1, each load fetches the party detail again, until a detail
		// arrives and replaces the count.
		if (applyNumber == -1 && !TextUtils.isEmpty(partyId)) {
			PartyManager.getInstance().getPartyDetail(partyId, new BaseManager.CallBack<PartyDetail>() {
				@Override
				public void onSuccess(PartyDetail result) {
					if (result != null) {
						applyNumber = result.getApplys();
					}
				}
			});
		}
	}

	/**
	 * Disables accept-all and greys it out when the list reports it has become empty.
	 */
	public void onEventMainThread(PartyEvent.ApplyListEmptyEvent applyListEmptyEvent) {
		acceptAll.setEnabled(false);
		acceptAll.setTextColor(getResources().getColor(R.color.base_disable_cyan));
	}
}
