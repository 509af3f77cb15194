/* Stand-in for the Vungle mediation adapter (not served here): an ad service is not rebuilt. */
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {
    private final String[] mPlacements;

    public VungleExtrasBuilder(String[] placements) {
        mPlacements = placements;
    }

    public Bundle build() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("allPlacements", mPlacements);
        return bundle;
    }
}
