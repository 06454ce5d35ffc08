package im.kuaipai.commons.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle.components.support.RxDialogFragment;

import im.kuaipai.net.AppDataLayer;

/**
 * Template for the app's dialogs: initArgs in onCreate, then the layout getLayoutId() is inflated
 * into mRootView, initView and bindListener run, and afterCreate follows once the view exists.
 * A dialog-style subclass (isDialogStyle) builds its own dialog and has no root view.
 */
public abstract class BaseDialogFragment extends RxDialogFragment {

    /**
     * Told when the dialog confirms; taken from the target fragment, the parent fragment or the
     * activity, whichever implements it.
     */
    public interface NotifyDialogListener<T> {
        void onDialogPositiveClick(DialogFragment dialog, T data);
    }

    protected View mRootView;

    protected NotifyDialogListener mListener;

    protected abstract int getLayoutId();

    protected void initArgs() {
    }

    protected void initView() {
    }

    protected void bindListener() {
    }

    protected void afterCreate(Bundle savedInstanceState) {
    }

    protected boolean isDialogStyle() {
        return false;
    }

    public AppDataLayer getDataLayer() {
        return AppDataLayer.getInstance();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getTargetFragment() instanceof NotifyDialogListener) {
            mListener = (NotifyDialogListener) getTargetFragment();
        } else if (getParentFragment() instanceof NotifyDialogListener) {
            mListener = (NotifyDialogListener) getParentFragment();
        } else if (context instanceof NotifyDialogListener) {
            mListener = (NotifyDialogListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArgs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isDialogStyle() || getLayoutId() == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        bindListener();
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        afterCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
