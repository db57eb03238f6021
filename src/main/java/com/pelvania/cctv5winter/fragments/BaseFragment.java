/*
 * Base for these fragments: once the host activity exists, configureActionbar runs and by default
 * passes false to the activity's share toggle; subclasses may override it.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvania.cctv5winter.MainActivity;

public class BaseFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureActionbar();
    }
    
    protected void configureActionbar() {
        MainActivity.instance().showShare(false, null);
    }
}
