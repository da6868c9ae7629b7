// Stand-in for the Wayz location SDK, which no registry serves. It always locates once, in the
// one mode that exists here (GPS, else network), so interval, mode and once-locate set nothing.
package com.wayz.location;

public class WzLocationClientOption {
    boolean needPosition, needAddress;

    public void setInterval(long interval) {
    }

    public void setNeedPosition(boolean needPosition) {
        this.needPosition = needPosition;
    }

    public void setLocationMode(WzLocationMode locationMode) {
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOnceLocate(boolean onceLocate) {
    }
}
