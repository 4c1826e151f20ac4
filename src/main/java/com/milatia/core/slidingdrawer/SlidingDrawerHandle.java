package com.milatia.core.slidingdrawer;

import android.widget.SlidingDrawer;

/**
 * The sliding drawer of CoreMainActivity as its fragments use it. A disabled drawer can't be
 * opened, and its handle shows so.
 */
public class SlidingDrawerHandle {

    private final SlidingDrawer drawer;

    public SlidingDrawerHandle(SlidingDrawer drawer) {
        this.drawer = drawer;
    }

    public boolean isEnabled() {
        return drawer.getHandle().isEnabled();
    }

    public void setEnable() {
        drawer.unlock();
        drawer.getHandle().setEnabled(true);
    }

    public void setDisable() {
        drawer.lock();
        drawer.getHandle().setEnabled(false);
    }

    public boolean isAnimating() {
        return drawer.isMoving();
    }

    public boolean isOpen() {
        return drawer.isOpened();
    }

    public void closeSlider() {
        drawer.animateClose();
    }
}
