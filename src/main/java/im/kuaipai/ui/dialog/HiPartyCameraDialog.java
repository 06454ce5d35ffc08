/*
 * Full-screen, transparent dialog fragment that hosts a CameraFragment as a child, opened for a
 * given party. newInstance packs the party, camera type and a source marker into the arguments,
 * which are handed unchanged to the child. The layout and child are created once per view
 * lifetime. On dismissal the child is paused and an optional listener is notified before the
 * normal dismissal runs.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.R;
import im.kuaipai.ui.fragments.CameraFragment;

public class HiPartyCameraDialog extends DialogFragment {

    private View mFragmentView;
    private CameraFragment mFragment;
    private OnDismissListener mOnDismissListener;

    /**
     * Returns null when partyDetail is null, so callers must check before showing.
     */
    public static HiPartyCameraDialog newInstance(PartyDetail partyDetail, int cameraType) {
        Bundle bundle = new Bundle();
        if (partyDetail == null) {
            return null;
        }
        bundle.putSerializable("KEY_PARTY_DETAIL", partyDetail);
        bundle.putInt("KEY_CAMERA_TYPE", cameraType);
        // camera opened from a HiParty
        bundle.putInt("KEY_CAMERA_FROM", 2);

        HiPartyCameraDialog dialog = new HiPartyCameraDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and kept until onDestroyView, so the child fragment is added
        // only once per view.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.dialog_hiparty_camera, container, false);
            initFragment();
        }
        return mFragmentView;
    }

    private void initFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        mFragment = new CameraFragment();
        if (getArguments() != null) {
            // The child gets this fragment's own arguments bundle, so it sees the party, camera
            // type and source marker set in newInstance.
            mFragment.setArguments(getArguments());
        }

        // The child is placed in fragment_container of the inflated layout, so that id must exist
        // in dialog_hiparty_camera.
        ft.add(R.id.fragment_container, mFragment, null).commit();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog starts with an empty full-size RelativeLayout; DialogFragment later sets the
        // view from onCreateView as its content.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.setContentView(layout);
        // A transparent background and a MATCH_PARENT window size make the camera fill the screen
        // with no dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mFragment != null) {
            // The camera child is paused here explicitly, before the listener is told of the
            // dismissal.
            mFragment.onPause();
        }

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }

        // super runs only after the child is paused and the listener notified.
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a recreated view inflates a fresh layout and adds a new child in
        // onCreateView.
        mFragmentView = null;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * The listener is held only in a field, not in the arguments, so it is lost if the fragment is
     * recreated.
     */
    public interface OnDismissListener {
        void onDismiss(DialogInterface dialog);
    }

}
