/*
 * Reuses the BaseLoginFragment phone, code and password form to bind a phone number to the current
 * account. It hides the forgot-password and next buttons and moves submitting to a "complete"
 * action in the header. sendAuthcode sends the code request to the base class's
 * fetchCodeSubscriber. nextButtonAction checks the input, calls bindPhoneAction behind a loading
 * dialog, and on success posts a BindPhoneEvent and opens MainActivity.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.UserEvent;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.Subscriber;

public class BindPhoneFragment extends BaseLoginFragment {
    protected final Logger logger = Logger.getInstance(BindPhoneFragment.class.getName());

    /**
     * Plain factory; the fragment gets no arguments.
     */
    public static BindPhoneFragment getFragment() {
        return new BindPhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Done after super.onCreateView, which is where the base class sets up these buttons; the
        // header's complete action takes over from next.
        mForgotPasswordBtn.setVisibility(View.GONE);
        mNextBtn.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void initHeader(View view) {
        super.initHeader(view);
        // The back arrow finishes the hosting activity, and the right-side text runs the same
        // submit as the hidden next button.
        initHeader(view,
                getActivity().getString(R.string.bind_phone),
                R.drawable.titlebar_arrow_back_ion, 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                },
                0, R.string.complete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextButtonAction();
                    }
                });
    }

    @Override
    protected void sendAuthcode(String phone) {
        // The result goes to the base class's fetchCodeSubscriber, and bindToLifecycle ends the
        // request along with the fragment's lifecycle.
        getDataLayer().getUserManager().sendAuthCodeAction(phone, 3).compose(bindToLifecycle()).compose(SchedulersCompat.applyIoSchedulers()).subscribe(fetchCodeSubscriber);
    }

    @Override
    protected void nextButtonAction() {
        // Phone and code are trimmed but the password is not, so spaces in it count toward its
        // length.
        String phoneNum = mPhoneNumber.getEditableText().toString().trim();
        String verifyCode = mVerifyCode.getEditableText().toString().trim();
        String pwd = mPassword.getEditableText().toString();
        // Checks run in order and stop at the first failure, so only one toast shows per tap.
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtil.showToast(R.string.input_phone_with_11_length);
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtil.showToast(R.string.input_verify_code_please);
        } else if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showToast(R.string.input_password_please);
        } else if (pwd.length() < 6) {
            ToastUtil.showToast(R.string.input_password_at_least_6);
        } else {
            // bindToLifecycle drops the result if the fragment's lifecycle ends before the call
            // returns.
            getDataLayer().getUserManager().bindPhoneAction(phoneNum, verifyCode, pwd)
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.applyIoSchedulers())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onStart() {
                            // onStart runs on subscribe before any result; the dialog is closed
                            // again in onError or onNext, and onCompleted does nothing.
                            LoadingDialog.startLoading(getBaseActivity(), R.string.binding);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            LoadingDialog.stopLoading();
                            // The dialog is closed first, then the error is passed to
                            // ErrorCodeUtil to report.
                            ErrorCodeUtil.getInstance().handleError(e);
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            // Posts a BindPhoneEvent, opens MainActivity and finishes this screen, so
                            // back does not return here.
                            LoadingDialog.stopLoading();
                            EventBus.getDefault().post(new UserEvent.BindPhoneEvent(phoneNum));
                            MainActivity.startActivity(getBaseActivity(), true);
                            getActivity().finish();
                        }
                    });

        }
    }
}
