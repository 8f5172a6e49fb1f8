package com.lc.net.model;

/**
 * EventBus message that tells the screens where to go: 1 opens the top-up tab, 2 and 3 refresh
 * them with the stored user.
 */
public class RouteTransfer {
    private final int type;

    public RouteTransfer(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
