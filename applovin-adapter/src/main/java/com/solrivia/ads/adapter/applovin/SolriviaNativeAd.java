package com.solrivia.ads.adapter.applovin;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.solrivia.mobile.nativeads.BaseNativeAdItem;

import java.util.List;

/**
 * A MaxNativeAd that keeps the Solrivia item so MAX's rendered views can be registered for click
 * and impression tracking.
 */
public class SolriviaNativeAd extends MaxNativeAd {
    @NonNull
    private final BaseNativeAdItem nativeAdItem;

    public SolriviaNativeAd(Builder builder) {
        super(builder);
        this.nativeAdItem = builder.nativeAdItem;
    }

    @Override
    public boolean prepareForInteraction(final List<View> clickable, final ViewGroup container) {
        // Hands the MAX container and its clickable views to Solrivia. It always returns true,
        // telling MAX the views were prepared.
        nativeAdItem.registerView(container, clickable);
        return true;
    }

    static class Builder extends MaxNativeAd.Builder {

        @NonNull
        private final BaseNativeAdItem nativeAdItem;

        public Builder(@NonNull BaseNativeAdItem nativeAdItem) {
            this.nativeAdItem = nativeAdItem;
        }

        /**
         * Returns the subclass so that prepareForInteraction can reach the stored item.
         */
        public MaxNativeAd build() {
            return new SolriviaNativeAd(this);
        }
    }
}
