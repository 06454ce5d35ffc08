/*
 * Binds the app to the IM push service over AIDL and turns the service's callbacks into abstract
 * events that a subclass implements. The constructor takes the application context and immediately
 * starts and binds ImService. When the connection arrives, the binder is wrapped as IPushService
 * and mRemoteCb is registered on it. From then on, messages and open, kick-out, connect-fail and
 * close events reach the subclass through the five abstract methods. ensureServiceExsit rebinds
 * whenever no live binding is recorded.
 */
package im.kuaipai.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.belvinor.flying.log.Logger;

import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.top.im.IPushService;
import im.kuaipai.top.im.IRemoteCallBack;

public abstract class BiuServiceManager {
    protected final static Logger log = Logger.getInstance(BiuServiceManager.class.getName());
    private IPushService mService;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected. Together with mService,
     * it tells ensureServiceExsit whether a rebind is needed.
     */
    private boolean mHasBinded = false;
    private Context context;
    private ImServiceConnection mConnection = new ImServiceConnection();

    private class ImServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the local object when the service runs in the same process and a
            // proxy otherwise. Either way, calls go through the IPushService interface.
            mService = IPushService.Stub
                    .asInterface(service);
            mHasBinded = true;
            log.d("onServiceConnected is: ");
            try {
                if (mService != null) {
                    // Registering mRemoteCb is what makes the service start delivering events.
                    // Until this call succeeds, none of the abstract methods fire.
                    mService.registerPushCallback(mRemoteCb);
                }

            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mHasBinded = false;
            try {
                if (mService != null) {
                    mService.removePushCallback(mRemoteCb);
                }

            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * im回调函数
     */
    private IRemoteCallBack mRemoteCb = new IRemoteCallBack.Stub() {
        @Override
        public void onRemoteMessage(String message) throws RemoteException {
            onRemoteEvent(message);
        }

        @Override
        public void onOpen() throws RemoteException {
            BiuServiceManager.this.onImOpenEvent();
            log.d("onOpen()");
        }

        @Override
        public void onKickout() throws RemoteException {
            BiuServiceManager.this.onKickOutEvent();
        }

        @Override
        public void onImConnectFail() throws RemoteException {
            BiuServiceManager.this.onImConnectFailEvent();
        }

        @Override
        public void onClose(int code, String msg) throws RemoteException {
            BiuServiceManager.this.onCloseEvent(code, msg);
        }

    };

    /**
     * im消息接口
     */
    public abstract void onRemoteEvent(String message);


    /**
     * 下线
     */
    public abstract void onKickOutEvent();

    public abstract void onImConnectFailEvent();

    /**
     * 长连建立成功
     */
    public abstract void onImOpenEvent();

    /**
     * 长连接关闭
     */
    public abstract void onCloseEvent(int code, String msg);

    public BiuServiceManager() {
        context = KuaipaiApp.instance();
        // Binding starts in the constructor, so a subclass's abstract methods can be called before
        // its own constructor body has run.
        bindService();
    }

    /**
     * Rebinds when either the flag or the interface is missing. This covers both a binding that
     * never completed and one that disconnected.
     */
    public void ensureServiceExsit() {
        if (!mHasBinded || mService == null) {
            bindService();
        }
    }

    public void bindService() {
        Intent intent = ImService.getServiceIntent(context);
        // Starting the service before binding it keeps the service running after this binding goes
        // away. BIND_AUTO_CREATE alone would tie its lifetime to the binding.
        context.startService(intent);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean hasServiceBinded() {
        return mHasBinded;
    }

}
