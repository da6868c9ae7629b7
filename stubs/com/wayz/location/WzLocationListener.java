// Stand-in for the Wayz location SDK, which no registry serves.
package com.wayz.location;

public interface WzLocationListener {
    void onLocationReceived(WzLocation location);

    void onLocationError(WzException e);
}
