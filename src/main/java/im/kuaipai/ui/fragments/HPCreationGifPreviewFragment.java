/*
 * Shows the captured frames as a looping 3:4 preview and lets the user retake or confirm them. The
 * frames live in the static bitmapList, which this fragment reads but does not fill. Retake closes
 * the activity and recycles every frame through resetGifFrameList. Confirm runs a background task
 * that stacks the frames vertically into one JPEG, uploads it, and creates the party with the
 * uploaded cover, frame count and frame size. It then opens the invite screen and posts a
 * PartyCreated event.
 */
package im.kuaipai.ui.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.party.Party;
import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.manager.PartyManager;
import im.kuaipai.manager.TimelineManager;
import im.kuaipai.ui.activity.HPInviteActivity;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.UnlimitedSizeLayout;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.LayoutUtil;

import java.util.ArrayList;
import java.util.List;

public class HPCreationGifPreviewFragment extends BaseFragment {
    private static final Logger logger = Logger.getInstance(HPCreationGifPreviewFragment.class.getName());
    private View mFragmentView;
    private UnlimitedSizeLayout mPrevewLayout;
    private GifBiuProView mPreview;
    private TextView mRetake;
    private TextView mComplete;
    private Party mParty;
    /**
     * Shared by all instances and filled from outside this class; initView and the confirm task
     * read it directly, and only resetGifFrameList takes mLock.
     */
    public static List<Bitmap> bitmapList = new ArrayList<>();
    private static Object mLock = new Object();
    /**
     * Copies and clears the shared list while holding the lock, then recycles the copies after
     * releasing it; for example, 10 frames leave the shared list empty and 10 bitmaps recycled. A
     * null list is replaced with an empty one.
     */
    public static void resetGifFrameList() {
        List<Bitmap> bitmapList = new ArrayList<>();
        synchronized (mLock) {
            if (HPCreationGifPreviewFragment.bitmapList != null) {
                bitmapList.addAll(HPCreationGifPreviewFragment.bitmapList);
                HPCreationGifPreviewFragment.bitmapList.clear();
            }
            else {
                HPCreationGifPreviewFragment.bitmapList = new ArrayList<>();
            }
        }
        for (Bitmap tmp : bitmapList) {
            BitmapTool.recycle(tmp);
        }
        bitmapList.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(null==mFragmentView){
            mFragmentView = inflater.inflate(R.layout.fragment_hiparty_creation_gif_preview, container, false);
            initArgs();
            initView(mFragmentView);
        }
        return mFragmentView;
    }

    private void initArgs(){
        if(getArguments()!= null){
            // Reads the Party stored by the camera fragment under "KEY_PARTY_ID"; without
            // arguments mParty stays null, and confirming then uploads nothing.
            mParty = (Party) getArguments().getSerializable("KEY_PARTY_ID");
        }
    }

    private void initView(View view){
        mPrevewLayout = (UnlimitedSizeLayout) view.findViewById(R.id.gif_preview_layout);
        mPreview = (GifBiuProView)view.findViewById(R.id.gif_preview);
        mRetake = (TextView)view.findViewById(R.id.retake_btn);
        mComplete = (TextView)view.findViewById(R.id.complete_btn);
        // Fits the preview to a 3:4 box within the display width and height.
        LayoutUtil.setLayoutByRatio(mPreview,(UnlimitedSizeLayout.LayoutParams)mPreview.getLayoutParams(),mPrevewLayout, mPrevewLayout.getLayoutParams(), 3, 4, DisplayUtil.getDisplayWidth(), DisplayUtil.getDisplayHeight());
        // With no frames the preview gets no bitmaps, but the buttons still work.
        if (bitmapList != null && bitmapList.size()>0) {
            mPreview.setRatio(3, 4);
            mPreview.setSize(bitmapList.size());
            mPreview.setIsCutEdge(true);
            mPreview.setSrcBitmaps(bitmapList);
        }
        mRetake.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recycling after finishing empties the shared list, so the next capture starts
                // with no old frames.
                getBaseActivity().finish();
                resetGifFrameList();
            }
        }));

        mComplete.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopLoading is called when there is nothing to upload, when the upload fails,
                // when party creation fails, and after the last successful creation.
                LoadingDialog.startLoading();
                new  AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        if(bitmapList!= null && bitmapList.size() != 0 && mParty != null){
                            // Sizes come from the first frame; for example, ten 720x960 frames
                            // give a 720x9600 canvas.
                            final int width = bitmapList.get(0).getWidth();
                            final int height = bitmapList.get(0).getHeight();
                            final int frames = bitmapList.size();
                            // stack all frames vertically into a single cover image
                            Bitmap finalBitmap = Bitmap.createBitmap(width, height * frames, Bitmap.Config.ARGB_8888);
                            Bitmap tmp;
                            for (int i = 0; i < bitmapList.size(); i++) {
                                // Each step returns a new bitmap with frame i drawn at y = height
                                // * i, and the previous intermediate is recycled, so only the
                                // newest stitched bitmap is kept.
                                tmp = BitmapUtils.layeredBitmap(finalBitmap, bitmapList.get(i), 0, height * i);
                                BitmapTool.recycle(finalBitmap);
                                finalBitmap = tmp;
                            }
                            // The stitched image is sent as a quality-100 JPEG, and the string the
                            // upload returns is used as the party cover.
                            TimelineManager.getInstance().uploadTimelinePicSync(null, BitmapTool.bitmap2Bytes(finalBitmap, Bitmap.CompressFormat.JPEG, 100), new BaseManager.CallBack<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    createParty(1, result);
                                }

                                // count sets the attempts: with 1, a success goes straight to the
                                // invite screen, and a failure retries once with 0, whose failure
                                // stops.
                                private void createParty(final int count,final String cover){
                                    PartyManager.getInstance().createParty(mParty.getName(), mParty.getDesc(), cover, frames, width, height, mParty.isPrivacy(), mParty.isPublicImg(), mParty.isAllowApply(), new BaseManager.CallBack<PartyDetail>() {
                                        @Override
                                        public void onSuccess(PartyDetail result) {
                                            if (result != null) {
                                                logger.d("create party success:"+result.getName()+" id:"+result.getPartyId());
                                                // Counts above 1 create the party again after a 500
                                                // ms pause, and only the last success opens the
                                                // invite screen.
                                                if (count - 1 > 0) {
                                                    try {
                                                        Thread.sleep(500);
                                                    }
                                                    catch (Exception e) {

                                                    }
                                                    createParty(count - 1, cover);
                                                }
                                                else {
                                                    Bundle args = new Bundle();
                                                    // The invite screen gets the created PartyDetail,
                                                    // with KEY_INVITE_FROM set to 1.
                                                    args.putSerializable("KEY_PARTY_DETAIL", result);
                                                    args.putInt("KEY_INVITE_FROM", 1);
                                                    getBaseActivity().startActivity(HPInviteActivity.class, args);
                                                    EventBus.getDefault().post(new HiPartyEvent.PartyCreated(result));
                                                    LoadingDialog.stopLoading();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailed(int errorCode, String msg) {
                                            logger.d("create party failed:"+errorCode+" msg:"+msg);

                                            super.onFailed(errorCode, msg);
                                            LoadingDialog.stopLoading();
                                            // The loading dialog is stopped before the retry is
                                            // made.
                                            if (count > 0) {
                                                createParty(count - 1, cover);
                                            }
                                        }
                                    });
                                }


                                @Override
                                public void onFailed(int errorCode, String msg) {
                                    super.onFailed(errorCode, msg);
                                    LoadingDialog.stopLoading();
                                }
                            });
                        }
                        else {
                            LoadingDialog.stopLoading();
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Logged on every confirm tap, before the upload result is known.
                AnalyseUtil.onEvent(getBaseActivity(),"PARTY_CREATE_COVER_CONFIRM");
            }
        }));
    }
}
