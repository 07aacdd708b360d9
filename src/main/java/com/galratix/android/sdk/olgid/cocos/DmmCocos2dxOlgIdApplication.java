/*
 * Extends DmmOlgIdApplication with fixed answers: each credential, environment, mode and redirect
 * getter returns null, and isEmulator returns false. isUseConfigurationXML returns true, and
 * getConfigurationXMLResourceID names the XML resource dmm_asdk_configuration.
 */
package com.galratix.android.sdk.olgid.cocos;

import com.galratix.android.sdk.olgid.DmmOlgIdApplication;
import com.pitayagames.sakura.R;

public class DmmCocos2dxOlgIdApplication extends DmmOlgIdApplication {
    @Override
    protected String getApplicationID() {
        return null;
    }

    @Override
    protected String getClientID() {
        return null;
    }

    @Override
    protected String getClientSecret() {
        return null;
    }

    @Override
    protected String getConsumerKey() {
        return null;
    }

    @Override
    protected String getConsumerSecret() {
        return null;
    }

    @Override
    protected boolean isEmulator() {
        return false;
    }

    @Override
    protected String getBuildEnvironment() {
        return null;
    }

    @Override
    protected String getDevelopmentMode() {
        return null;
    }

    @Override
    protected String getRedirectURL() {
        return null;
    }

    @Override
    protected boolean isUseConfigurationXML() {
        return true;
    }

    /**
     * Only the id from the generated R class is returned here; the resource itself is a packaged
     * XML file under res/xml.
     */
    @Override
    protected int getConfigurationXMLResourceID() {
        return R.xml.dmm_asdk_configuration;
    }
}
