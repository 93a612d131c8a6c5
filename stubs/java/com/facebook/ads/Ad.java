// Stand-in for the Facebook Audience Network SDK (not served): the common type of every ad
// object, handed back to the listeners.
package com.facebook.ads;

public interface Ad {
}
