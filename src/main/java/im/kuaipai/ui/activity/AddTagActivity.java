/*
 * Lets the user pick a topic tag suggested for their current location and returns it to the caller
 * under "result_tag". On create, the activity hides parts of the search header and requests
 * location and phone-state permissions. When requestPermission returns true, location starts at
 * once; otherwise it starts only after a PermissionGranted event with code 32 arrives over
 * EventBus. Each location update stores the location and runs search, which loads topics for that
 * address and replaces the list. Typed keywords and paging are ignored.
 */
package im.kuaipai.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.topic.Topic;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.service.location.BiuLocation;
import im.kuaipai.service.location.BiuLocationManager;
import im.kuaipai.ui.adapter.TagListAdapter;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.util.BaiduMapSDKUtil;
import im.kuaipai.util.LocationUtil;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.Subscriber;

/**
 * 添加标签Activity
 *
 */
public class AddTagActivity extends BaseSearchActivity {
    protected final Logger logger = Logger.getInstance(AddTagActivity.class.getName());

    private TagListAdapter tagListAdapter;
    protected BiuLocation biuLocation;
    private BiuLocationManager biuLocationManager;

    /**
     * The request code the permission events are matched against; a different code is ignored by
     * both handlers.
     */
    public final static int LOCATION_PERMISSION_REQUEST_CODE = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHeader();
        topLayout.setVisibility(View.GONE);
        initLocation();

        // Registration is needed for the onEventMainThread permission handlers to receive events;
        // it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        tagListAdapter = new TagListAdapter(this);
        tagListAdapter.setOnItemClickListener(new TagListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String topicName) {
                // The caller reads the chosen topic name from the "result_tag" extra of a
                // RESULT_OK result.
                Intent intent = new Intent();
                intent.putExtra("result_tag", topicName);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        return tagListAdapter;
    }

    private void initHeader() {
        headerTitle.setText(R.string.add_tag);
        headerChoosedCount.setVisibility(View.GONE);
        headerRightBtn.setVisibility(View.GONE);
    }

    private void initLocation() {
        if (PermissionUtil.requestPermission(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        }, this, LOCATION_PERMISSION_REQUEST_CODE, R.string.permission_explanation_location_when_add_tag)) {
            innerInitLocation();
        }
    }

    private void innerInitLocation() {
        // The SDK is initialized at most once before the location manager is created.
        if (!BaiduMapSDKUtil.isInitialized()) {
            BaiduMapSDKUtil.init();
        }
        biuLocationManager = new BiuLocationManager(this, new BiuLocationManager.BiuLocationListener() {
            @Override
            public void onLocationChanged(BiuLocation location) {
                logger.d("[onLocationChanged]");
                biuLocation = location;
                // Every location update triggers a fresh load; the keyword argument is unused by
                // search.
                search("");
            }
        });
        biuLocationManager.activate(true);
    }

    @Override
    public void search(String keywords) {
        // The request depends only on biuLocation, converted to an address, and not on keywords;
        // bindToLifecycle ties the subscription to the activity's lifecycle.
        getDataLayer().getTopicManager().topicsRequest(LocationUtil.locationToAddress(biuLocation))
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<List<Topic>>applyIoSchedulers())
                .subscribe(new Subscriber<List<Topic>>() {
                    @Override
                    public void onStart() {
                        // onStart shows the loading dialog; onNext and onError close it, while
                        // onCompleted does nothing.
                        LoadingDialog.startLoading(AddTagActivity.this);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.stopLoading();
                    }

                    @Override
                    public void onNext(List<Topic> topics) {
                        LoadingDialog.stopLoading();
                        // clearList followed by addAll replaces the whole list on each result
                        // rather than appending to it.
                        if (tagListAdapter != null) {
                            tagListAdapter.clearList();
                            tagListAdapter.addAll(topics);
                            pageNumInc();
                        }
                    }
                });
    }

    /**
     * Paged search does nothing, so no further pages are ever loaded.
     */
    @Override
    public void search(String keywords, int pageNum) {
        //do nothing
    }

    @Override
    protected void onDestroy() {
        // The activity unregisters from EventBus first, then stops location updates if they were
        // ever started; the manager stays null when permission was never granted.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        if (biuLocationManager != null) {
            biuLocationManager.deactive();
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionGranted permissionGranted) {
        switch (permissionGranted.getRequestCode()) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // A grant for this request starts location updates, which in turn load the topics.
                innerInitLocation();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionDenied permissionDenied) {
        switch (permissionDenied.getRequestCode()) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // On denial, only a toast explains the request; location never starts, so the list
                // stays empty.
                ToastUtil.showToast(R.string.permission_explanation_location_when_add_tag);
                break;
            default:
                break;
        }
    }
}
