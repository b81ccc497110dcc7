package com.solrivia.ads.adapter.gam;

import com.solrivia.ads.adapter.googleads.SolriviaGoogleAdsMediationAdapter;
import com.solrivia.mobile.SdkPlugin;

/**
 * Google Ad Manager entry point; all format logic lives in the shared Google Ads adapter, tagged here
 * with the GAM plugin so logs and error domains identify this mediation.
 */
public class SolriviaMediationAdapter extends SolriviaGoogleAdsMediationAdapter {

    public SolriviaMediationAdapter() {
        super(SdkPlugin.GAM);
    }

}
