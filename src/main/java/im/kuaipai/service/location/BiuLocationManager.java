/*
 * Obtains the device position, preferring the Baidu location client and falling back to Android's
 * system LocationManager when a Baidu fix is missing or of an unaccepted type. Each result is
 * delivered as a BiuLocation to a single listener. Callers start with activate(needAddr) or
 * activateLocation and stop with deactive. Fixes that need an address go to a pool thread for a
 * Geocoder lookup, unless Baidu already supplied one. Every outcome, from any thread, passes
 * through onLocation into LocationHandler, which posts a message, so the listener runs on the
 * looper of the thread that built the manager.
 */
package im.kuaipai.service.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import im.kuaipai.service.location.BiuLocation.LocationStatus;
import im.kuaipai.service.location.BiuLocation.LocationType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class BiuLocationManager {

    public interface BiuLocationListener {

        public void onLocationChanged(BiuLocation bloc);

    }

    private static final String TAG = BiuLocationManager.class.getSimpleName();

    private BiuLocationListener mLocationLsn;

    /**
     * These message codes pick how LocationHandler treats the BiuLocation carried in Message.obj.
     */
    private static final int MSG_LOCATION_WITH_ADDRESS_SUCCESS = 1;
    private static final int MSG_LOCATION_WITH_POINT_SUCCESS = 2;
    private static final int MSG_LOCATION_ERROR = 3;

    /**
     * This weak reference is the only reference this class keeps to the client; requestLocation
     * builds a new client whenever it has been cleared.
     */
    private WeakReference<LocationClient> mBDLocationMGR = null;
    private Criteria mCriteria;
    private LocationManager mSysLocationMGR;
    private String mProvider;

    private Geocoder mGeocoder;

    /**
     * Set by activate; when true, the Baidu and system listeners resolve an address before
     * reporting.
     */
    private boolean mNeedAddr;
    /**
     * Passed to the Baidu option; it is never changed, so Baidu is always asked for an address.
     */
    private boolean mNeedAddress = true;
    private BDLocationListener mBaiduListener = new BaiduLocationListener();

    private WeakReference<Context> mContext;

    private boolean mIsOneShot = false;
    /**
     * Given in milliseconds. In periodic mode it is the Baidu scan span; in both modes it is the
     * system minTime, so a one-shot manager still passes 5000 there.
     */
    private int mScanSpan = 5000;

    /**
     * A Handler created with no arguments binds to the constructing thread's Looper, so that
     * thread must have one.
     */
    private LocationHandler mMsgHandler = new LocationHandler();

    /**
     * One-shot mode: Baidu is started with scan span 0, and both sources stop after their first
     * delivered fix.
     */
    public BiuLocationManager(Context mContext, BiuLocationListener oneshotListener) {
        this.mContext = new WeakReference<Context>(mContext);
        this.mGeocoder = new Geocoder(mContext, Locale.getDefault());
        this.mLocationLsn = oneshotListener;

        this.mIsOneShot = true;
    }

    /**
     * Periodic mode: updates continue until deactive is called.
     */
    public BiuLocationManager(Context mContext, BiuLocationListener oneshotListener,
            int scanSpan) {
        this.mContext = new WeakReference<Context>(mContext);
        this.mGeocoder = new Geocoder(mContext, Locale.getDefault());
        this.mLocationLsn = oneshotListener;

        this.mIsOneShot = false;
        this.mScanSpan = scanSpan;
    }

    /**
     * Lazily gets the system service and a coarse, no-cost provider, searching only enabled
     * providers. The provider is cached once it is non-null, so later provider changes are not
     * seen.
     */
    private LocationManager getSysLocationManager() {
        if(mSysLocationMGR == null && this.mContext.get() != null) {
            mSysLocationMGR = (LocationManager) this.mContext.get().getSystemService(
                    Context.LOCATION_SERVICE);
        }
        if(mCriteria == null) {
            mCriteria = new Criteria();
            mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            mCriteria.setAltitudeRequired(false);
            mCriteria.setBearingRequired(false);
            mCriteria.setCostAllowed(false);
        }
        if(mProvider == null) {
            mProvider = mSysLocationMGR.getBestProvider(mCriteria, true);
        }
        return mSysLocationMGR;
    }

    public void setLocationListener(BiuLocationListener lsn) {
        mLocationLsn = lsn;
    }

    /**
     * Each call rebuilds the option and re-registers the same listener object before starting the
     * client and requesting a fix.
     */
    private void requestLocation() {
        if(mBDLocationMGR == null
                || (mBDLocationMGR.get() == null && this.mContext.get() != null)) {
            mBDLocationMGR = new WeakReference<LocationClient>(
                    new LocationClient(this.mContext.get()));
        }
        try {
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true); // 打开gps
            option.setCoorType("gcj02"); // 设置坐标类型
            option.setIsNeedAddress(mNeedAddress);
            option.setScanSpan(mIsOneShot ? 0 : this.mScanSpan);
            option.SetIgnoreCacheException(true);

            mBDLocationMGR.get().setLocOption(option);
            mBDLocationMGR.get().registerLocationListener(mBaiduListener);
            mBDLocationMGR.get().start();
            // The immediate fix request is sent only once the client reports that it has started.
            if(mBDLocationMGR.get() != null && mBDLocationMGR.get().isStarted()) {
                mBDLocationMGR.get().requestLocation();
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Stops and unregisters only a client that is still reachable and started.
     */
    public void stopBaiduLocation() {
        if(mBDLocationMGR != null && mBDLocationMGR.get() != null && mBDLocationMGR.get().isStarted()) {
            mBDLocationMGR.get().stop();
            mBDLocationMGR.get().unRegisterLocationListener(mBaiduListener);
        }
    }

    public void activateLocation() {
        requestLocation();
    }

    /**
     * Set the flag before starting, because the listeners read mNeedAddr on each fix.
     */
    public void activate(boolean needAddr) {
        mNeedAddr = needAddr;
        activateLocation();

    }

    public void deactive() {
        stopBaiduLocation();
        stopSysLocation();
    }

    /**
     * Called from the Baidu listener when a fix is rejected; it subscribes with minDistance 0 and
     * mScanSpan as the minimum time.
     */
    private void beginSysLocation() {
        try {
            // resolves mProvider before it is checked
            LocationManager manager = getSysLocationManager();
            // Null when no enabled provider matches the criteria; then no system updates are
            // requested.
            if(mProvider != null) {
                manager.requestLocationUpdates(mProvider, mScanSpan, 0, mSysListener);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a pool thread because Geocoder lookups block. It asks for up to two results and uses
     * only the first. A non-empty list counts as success even if its first entry is null, while an
     * IOException or an empty list reports the bare point.
     */
    private boolean getLocationAddress(BiuLocation biulocation) {
        boolean hasGet = false;

        try {
            List<Address> mAddresseList = mGeocoder.getFromLocation(biulocation.getLatitude(), biulocation.getLongitude(),
                    2);
            if(mAddresseList != null && mAddresseList.size() > 0) {
                Address address = mAddresseList.get(0);
                if(address != null) {
                    biulocation.setCountryName(address.getCountryName());
                    biulocation.setCountryCode(address.getCountryCode());
                    // Android's admin area goes into the province slot, locality into city and
                    // sub-locality into district; no codes other than the country code are set.
                    biulocation.setProvinceName(address.getAdminArea());
                    biulocation.setCityName(address.getLocality());
                    biulocation.setDistrictName(address.getSubLocality());
                    biulocation.setStreetName(address.getThoroughfare());
                    biulocation.setFeatureName(address.getFeatureName());
                }
                hasGet = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        onLocation(biulocation, hasGet ? MSG_LOCATION_WITH_ADDRESS_SUCCESS
                : MSG_LOCATION_WITH_POINT_SUCCESS);
        return hasGet;
    }

    private void stopSysLocation() {
        if(mSysLocationMGR != null) {
            mSysLocationMGR.removeUpdates(mSysListener);
            // Nulling the manager makes the next getSysLocationManager fetch it again; mProvider
            // is kept.
            mSysLocationMGR = null;
        }
    }

    /**
     * If Baidu returned no address string, the Geocoder lookup runs off-thread; otherwise Baidu's
     * own fields are copied and reported at once.
     */
    private void getBDLocationAddress(final BDLocation loc) {
        if(TextUtils.isEmpty(loc.getAddrStr())) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

                @Override
                public void run() {
                    getLocationAddress(new BiuLocation(loc, LocationType.BAIDU_LOCATION_TYPE));
                }
            });
        } else {
            BiuLocation bloc = new BiuLocation(loc, LocationType.BAIDU_LOCATION_TYPE);

            bloc.setAddrStr(loc.getAddrStr());
            bloc.setProvinceName(loc.getProvince());
            bloc.setCityName(loc.getCity());
            bloc.setCityCode(loc.getCityCode());
            bloc.setDistrictName(loc.getDistrict());
            bloc.setStreetName(loc.getStreet());
            // The street number is stored in the street-code slot.
            bloc.setStreetCode(loc.getStreetNumber());

            onLocation(bloc, MSG_LOCATION_WITH_ADDRESS_SUCCESS);
        }
    }

    /**
     * Accepts GPS fixes, network fixes and type 167. Anything else, or a null fix, stops Baidu and
     * switches to system updates, and this happens even in periodic mode.
     */
    public class BaiduLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation loc) {
            if(loc != null
                    && (loc.getLocType() == BDLocation.TypeGpsLocation
                            || loc.getLocType() == BDLocation.TypeNetWorkLocation || loc
                                .getLocType() == 167)) {

                // Built before the branch but used only in the no-address path;
                // getBDLocationAddress builds its own instances.
                BiuLocation biuLoc = new BiuLocation(loc, LocationType.BAIDU_LOCATION_TYPE);

                if(mNeedAddr) {
                    getBDLocationAddress(loc);
                } else {
                    onLocation(biuLoc, MSG_LOCATION_WITH_POINT_SUCCESS);
                }

                // A one-shot manager stops Baidu after the first accepted fix.
                if(mIsOneShot) {
                    stopBaiduLocation();
                }
            } else {
                stopBaiduLocation();
                beginSysLocation();
            }

            if(loc == null) {
                return;
            }

            // A debug dump is logged at error level for every non-null fix, including rejected
            // ones.
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(loc.getTime());
            sb.append("\nerror code : ");
            sb.append(loc.getLocType());
            sb.append("\nlatitude : ");
            sb.append(loc.getLatitude());
            sb.append("\nlontitude : ");
            sb.append(loc.getLongitude());
            sb.append("\nradius : ");
            sb.append(loc.getRadius());
            if(loc.getLocType() == BDLocation.TypeGpsLocation) {
                sb.append("\nspeed : ");
                sb.append(loc.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(loc.getSatelliteNumber());
            } else if(loc.getLocType() == BDLocation.TypeNetWorkLocation) {
                sb.append("\naddr : ");
                sb.append(loc.getAddrStr());
            }

            Log.e(TAG, sb.toString());
        }
    }

    private LocationListener mSysListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // A fix needing an address is geocoded on a pool thread. A null fix is reported as an
        // error, which the handler turns into an empty BiuLocation with -1000 coordinates.
        @Override
        public void onLocationChanged(Location loc) {
            if(loc != null) {
                BiuLocation biulocation = new BiuLocation(loc, LocationType.SYSTEM_LOCATION_TYPE);
                if(mNeedAddr) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

                        public void run() {
                            getLocationAddress(biulocation);
                        }
                    });
                } else {
                    onLocation(biulocation, MSG_LOCATION_WITH_POINT_SUCCESS);
                }
            } else {
                onLocation(null, MSG_LOCATION_ERROR);
            }

            // In one-shot mode this stops after the first callback, even when that callback
            // reported an error.
            if(mIsOneShot) {
                stopSysLocation();
            }
        }
    };

    /**
     * This is the single funnel for all results, so listener calls are serialized on the handler's
     * looper whatever thread produced them.
     */
    private void onLocation(BiuLocation bloc, int what) {
        if(mMsgHandler != null) {
            mMsgHandler.onLocation(bloc, what);
        }
    }

    private class LocationHandler extends Handler {

        public void onLocation(BiuLocation bloc, int what) {
            Message message = this.obtainMessage();
            message.what = what;
            message.obj = bloc;
            this.sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOCATION_WITH_ADDRESS_SUCCESS:
                if(mLocationLsn != null && msg.obj != null) {
                    if(msg.obj != null) {
                        BiuLocation tmp = (BiuLocation) msg.obj;
                        tmp.setStatus(LocationStatus.HAS_LOCATION_ADDRESS);
                        mLocationLsn.onLocationChanged(tmp);
                    } else {
                        mLocationLsn.onLocationChanged(new BiuLocation());
                    }
                }
                break;

            case MSG_LOCATION_WITH_POINT_SUCCESS:
                if(mLocationLsn != null && msg.obj != null) {
                    if(msg.obj != null) {
                        mLocationLsn.onLocationChanged((BiuLocation) msg.obj);
                    } else {
                        mLocationLsn.onLocationChanged(new BiuLocation());
                    }
                }
                break;
            case MSG_LOCATION_ERROR:
                if(mLocationLsn != null) {
                    mLocationLsn.onLocationChanged(new BiuLocation());
                }
                break;
            default:
                break;
            }
        }
    }

}
