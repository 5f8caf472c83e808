/*
 * Parses a version-check response into four strings, each optional in the JSON. Missing keys leave
 * null, except status, which falls back to "-1" so that a bean built from JSON always has a
 * non-null status.
 */
package com.jalterel.weichen.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionBean implements Serializable {

    private static final long serialVersionUID = -834815586917644512L;
    private String version;
    private String verText;
    private String verAddress;
    private String status;

    public VersionBean() {
        super();
    }

    public VersionBean(JSONObject jo) throws JSONException {
        super();
        if (jo.has("version")) {
            this.version = jo.getString("version");
        }
        if (jo.has("verText")) {
            this.verText = jo.getString("verText");
        }
        if (jo.has("verAddress")) {
            this.verAddress = jo.getString("verAddress");
        }
        // When the key is absent, status defaults to "-1" rather than null. The no-argument
        // constructor skips this step, so its status stays null.
        if (jo.has("status")) {
            this.status = jo.getString("status");
        } else {
            this.status = "-1";
        }

    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVerText() {
        return verText;
    }

    public void setVerText(String verText) {
        this.verText = verText;
    }

    public String getVerAddress() {
        return verAddress;
    }

    public void setVerAddress(String verAddress) {
        this.verAddress = verAddress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
