// Stand-in for the Facebook Audience Network SDK (not served): the "AdChoices" badge of a native
// ad. Empty: no ad ever fills.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
