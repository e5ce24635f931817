/*
 * Stand-in of the ad-mediation host SDK's native view binder: the publisher's layout and the ids
 * of the views in it that take each asset.
 */
package com.mitetix.admixerssp.common.nativeads;

public class NativeAdViewBinder {

    private final int layoutId;
    private final int iconImageId;
    private final int titleId;
    private final int advertiserId;
    private final int descriptionId;
    private final int mainViewId;
    private final int ctaId;

    public NativeAdViewBinder(int layoutId, int iconImageId, int titleId, int advertiserId,
            int descriptionId, int mainViewId, int ctaId) {
        this.layoutId = layoutId;
        this.iconImageId = iconImageId;
        this.titleId = titleId;
        this.advertiserId = advertiserId;
        this.descriptionId = descriptionId;
        this.mainViewId = mainViewId;
        this.ctaId = ctaId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getIconImageId() {
        return iconImageId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getMainViewId() {
        return mainViewId;
    }

    public int getCtaId() {
        return ctaId;
    }
}
