/*
 * Declares callbacks for banner configuration updates and for a banner being shown, hidden or
 * failing.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface BannersDelegate {
    public void onBannerConfigurationUpdate();

    public void onBannerShown();

    public void onBannerHidden();

    public void onBannerFailed();
}
