/*
 * Builds a name-to-value settings map at application start and passes it to
 * DmmOlgId.getInstance(); in XML mode each trimmed text goes under the element just opened, a
 * repeated name keeps its last value, and any read failure becomes an IllegalStateException.
 */
package com.galratix.android.sdk.olgid;

import android.app.Application;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sign-in SDK's Application. At start it takes the settings, from the
 * configuration XML when isUseConfigurationXML is true (one element each, named after its
 * getter), else from the getters, and hands them to DmmOlgId.
 */
public abstract class DmmOlgIdApplication extends Application {
    protected abstract String getApplicationID();

    protected abstract String getClientID();

    protected abstract String getClientSecret();

    protected abstract String getConsumerKey();

    protected abstract String getConsumerSecret();

    protected abstract boolean isEmulator();

    protected abstract String getBuildEnvironment();

    protected abstract String getDevelopmentMode();

    protected abstract String getRedirectURL();

    protected abstract boolean isUseConfigurationXML();

    protected abstract int getConfigurationXMLResourceID();

    @Override
    public void onCreate() {
        super.onCreate();
        Map<String, String> settings = new HashMap<String, String>();
        if (isUseConfigurationXML()) {
            readConfigurationXML(settings);
        } else {
            settings.put("applicationID", getApplicationID());
            settings.put("clientID", getClientID());
            settings.put("clientSecret", getClientSecret());
            settings.put("consumerKey", getConsumerKey());
            settings.put("consumerSecret", getConsumerSecret());
            settings.put("emulator", Boolean.toString(isEmulator()));
            settings.put("buildEnvironment", getBuildEnvironment());
            settings.put("developmentMode", getDevelopmentMode());
            settings.put("redirectURL", getRedirectURL());
        }
        DmmOlgId.getInstance().setSettings(settings);
    }

    private void readConfigurationXML(Map<String, String> settings) {
        XmlResourceParser parser = getResources().getXml(getConfigurationXMLResourceID());
        try {
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null) {
                    settings.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable configuration XML", e);
        } finally {
            parser.close();
        }
    }
}
