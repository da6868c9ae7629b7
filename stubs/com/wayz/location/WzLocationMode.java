// Stand-in for the Wayz location SDK, which no registry serves.
package com.wayz.location;

public enum WzLocationMode {
    /** GPS first, then the network provider. */
    HIGHT_ACCURACY
}
