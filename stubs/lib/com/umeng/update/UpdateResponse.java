/*
 * Stand-in for the Umeng update SDK's com.umeng.update.UpdateResponse, which no registry serves:
 * the version an update check reports.
 */
package com.umeng.update;

public class UpdateResponse {
    public final String version;

    UpdateResponse(String version) {
        this.version = version;
    }
}
