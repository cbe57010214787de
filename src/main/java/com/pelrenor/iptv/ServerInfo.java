/*
 * Holds a server's url, port, HTTPS port and protocol, copied as strings from a JSON object when
 * built; any missing key becomes an empty string.
 */
package com.pelrenor.iptv;

import org.json.JSONObject;

public class ServerInfo
{
    private JSONObject data;
    private String url;
    private String port;
    private String httpsPort;
    private String serverProtocol;

    public ServerInfo(JSONObject jsonObject)
    {
        this.data = jsonObject;
        url = getString("url");
        port = getString("port");
        httpsPort = getString("https_port");
        serverProtocol = getString("server_protocol");
    }

    public String getUrl()
    {
        return url;
    }

    public String getPort()
    {
        return port;
    }

    public String getHttpsPort()
    {
        return httpsPort;
    }

    public String getServerProtocol()
    {
        return serverProtocol;
    }

    private String getString(String key)
    {
        // A null key returns an empty string at once, so optString is never called with it.
        if (key==null)
            return "";

        return data.optString(key, "");
    }
}
