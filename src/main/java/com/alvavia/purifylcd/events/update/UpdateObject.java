/*
 * Gson-mapped model of an update response. The _embedded, _links and version_build keys are
 * renamed through SerializedName, and the other fields bind to JSON keys of the same name. Only
 * embedded has a setter, so every other value stays as parsed.
 */
package com.alvavia.purifylcd.events.update;

import com.google.gson.annotations.SerializedName;

public class UpdateObject {
    @SerializedName("_embedded")
    private Embedded embedded;

    @SerializedName("_links")
    private Links links;

    @SerializedName("version_build")
    private String currentBuild;

    /**
     * No annotation, so Gson fills this from a JSON key named id.
     */
    private String id;

    public String getCurrentBuild() {
        return currentBuild;
    }

    public String getId() {
        return id;
    }

    public Embedded getEmbedded() {
        return embedded;
    }


    public Links getLinks() {
        return links;
    }

    public void setEmbedded(Embedded embedded) {
        this.embedded = embedded;
    }

    private String channel;

    private String version;

    public String getChannel() {
        return channel;
    }

    public String getVersion() {
        return version;
    }
}
