/*
 * Base for search screens: a header, a search box and a SuperRecyclerView whose adapter the
 * subclass supplies through createAdapter. A search starts when Enter is pressed or, after
 * setKeyDownSearch(true), on every text change; both paths reset pageNum to 1 and call
 * search(keyword) with the trimmed text. Scrolling to the end calls search(keyword, pageNum) with
 * the current page, so a subclass must call pageNumInc once a page has loaded to move paging
 * forward.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.RippleUtil;

public abstract class BaseSearchActivity extends BaseActivity {

    private final Logger logger = Logger.getInstance(BaseSearchActivity.class.getName());

    /**
     * Built once by the subclass's createAdapter and set on the list.
     */
    private RecyclerView.Adapter mAdapter;

    protected RelativeLayout topLayout; // 顶部View
    private RelativeLayout searchLayout; // 搜索输入框布局
    private LinearLayout searchIcon;
    private EditText searchText;
    private ImageView clearButton;

    /**
     * Starts false, so by default only the Enter key starts a search.
     */
    private boolean keyDownSearch = false;  // 是否在输入内容变化时立即搜索

    /**
     * Starts at 1, is set back to 1 by searchFirstPage, and rises only through pageNumInc.
     */
    private int pageNum = 1;  // 请求数据的页数

    protected SuperRecyclerView mRecyclerView;
    protected ImageView headerLeftBtn;
    protected TextView headerTitle;
    protected TextView headerRightBtn;
    protected RoundTextView headerChoosedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_base_search);

        initHeader();
        // initView calls the subclass's createAdapter while still inside super.onCreate, so the
        // adapter cannot rely on fields the subclass sets after calling super.
        initView();
    }

    private void initHeader() {
        headerLeftBtn = (ImageView) findViewById(R.id.header_left_btn);
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerRightBtn = (TextView) findViewById(R.id.header_right_btn);
        headerChoosedCount = (RoundTextView) findViewById(R.id.choosed_count);

        RippleUtil.setRippleBackground(headerLeftBtn);
        RippleUtil.setRippleBackground(headerRightBtn);

        headerLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchIcon = (LinearLayout) findViewById(R.id.search_icon);
        searchText = (EditText) findViewById(R.id.search_text);
        clearButton = (ImageView) findViewById(R.id.clear_button);

        initSearchEvent();
        initRecyclerView();
    }

    /**
     * 初始化搜索EditText事件监听器
     */
    private void initSearchEvent() {
        // 搜索框焦点监听器
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ViewGroup.LayoutParams params = searchIcon.getLayoutParams();
                // The icon wraps its content while the box is focused or holds text; otherwise it
                // takes half the search layout's width, e.g. 300 px of a 600 px layout.
                if (hasFocus || !TextUtils.isEmpty(searchText.getText())) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // getWidth returns 0 before layout, which makes the icon width 0 in that case.
                    params.width = searchLayout.getWidth()/2;
                }
                searchIcon.setLayoutParams(params);
            }
        });

        // 搜索框输入内容监听器
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while there is text to clear.
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Runs after every edit, including the clear button's reset, which then searches
                // with an empty keyword.
                if (keyDownSearch) {
                    searchFirstPage();
                }
            }
        });

        // 搜索框按下按键监听器
        searchText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                logger.d("[searchText-onKey]keyCode=" + keyCode);
                // Only ACTION_DOWN is handled, so one Enter press searches once rather than on
                // both down and up.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideSoftInput(searchText);
                    searchFirstPage();
                }
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });

        // 清理搜索字符串监听器
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text goes through afterTextChanged, which hides this button.
                searchText.setText("");
            }
        });
    }

    /**
     * 初始化搜索后显示信息的RecyclerView
     */
    private void initRecyclerView() {
        mRecyclerView = (SuperRecyclerView) findViewById(R.id.data_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);
        RecyclerView.ItemAnimator animator = mRecyclerView.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }

        // An empty string gives the list an empty-state text with nothing in it.
        mRecyclerView.setEmptyText("");

        initRecyclerViewEvent();
    }

    private void initRecyclerViewEvent() {
        mRecyclerView.setupMoreListener(new OnMoreListener() {

            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // The progress is hidden before asking, and the subclass's search carries out the
                // load.
                mRecyclerView.hideMoreProgress();
                if (searchText != null) {
                    // Requests whatever pageNum holds; without pageNumInc the same page is asked
                    // for again.
                    search(searchText.getText().toString().trim(), pageNum);
                }
            }
        }, 15);
    }

    /**
     * 执行对第一页的搜索
     */
    private void searchFirstPage() {
        if (searchText != null) {
            // The page is reset before the call so later load-more requests start again from page
            // 1.
            pageNum = 1;
            // Calls the one-argument search, which the subclass implements as a fresh query.
            search(searchText.getText().toString().trim());
        }
    }

    /**
     * 创建Adapter
     */
    public abstract RecyclerView.Adapter createAdapter();

    /**
     * 执行新的(第一页)查询
     */
    public abstract void search(String keyword);

    /**
     * 执行查询
     */
    public abstract void search(String keyword, int pageNum);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the soft keyboard the search box may have opened.
        hideSoftInput(searchText);
    }

    /**
     * pageNum自增
     */
    public void pageNumInc() {
        pageNum++;
    }

    /**
     * 设置是否在输入内容变化时立即搜索
     */
    public void setKeyDownSearch(boolean keyDownSearch) {
        this.keyDownSearch = keyDownSearch;
    }
}
