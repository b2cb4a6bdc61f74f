// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves.
// An ad service is not rebuilt: a request carries nothing and is only handed to AdView.loadAd.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
