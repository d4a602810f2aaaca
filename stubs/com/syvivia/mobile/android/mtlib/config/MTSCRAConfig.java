/*
 * Stand-in for the card reader library's audio configuration client (the library is not served by
 * any registry).
 */
package com.syvivia.mobile.android.mtlib.config;

public class MTSCRAConfig
{
    private final String mVersion;

    public MTSCRAConfig(String version)
    {
        mVersion = version;
    }

    public String getConfigurationXML(String user, String password, int readerType, SCRAConfigurationDeviceInfo deviceInfo, String url, int timeout)
    {
        return "";
    }

    public ProcessMessageResponse getConfigurationResponse(String xml)
    {
        return new ProcessMessageResponse();
    }

    public String getConfigurationParams(String model, ProcessMessageResponse response)
    {
        return "";
    }
}
