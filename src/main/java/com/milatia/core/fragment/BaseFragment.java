package com.milatia.core.fragment;

import android.app.Fragment;
import android.content.Context;

import com.milatia.core.main.CoreMainActivity;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

/**
 * What the fragments of CoreMainActivity share: the TV communicator, set before onCreate, and the
 * activity they are attached to.
 */
public class BaseFragment extends Fragment {

    /** The fragment whose view was created last. */
    public static BaseFragment currFragment;
    protected VSSuperTVCommunicator tvCommunicator = VSSuperTVCommunicator.getInstance();
    protected CoreMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (CoreMainActivity) context;
    }
}
