/*
 * Plain holder of four strings, each null until its setter runs. When a report has server details,
 * ErrorReport.reportText writes these as the Build, Host name, User name and Tenant lines of the
 * report part.
 */
package com.dalnonex.common.errorreporting;

/** Where an error happened: build, host, user and tenant. */
public class ServerErrorDetails {
    private String concertoBuild;
    private String hostname;
    private String username;
    private String tenant;

    public String getConcertoBuild() {
        return concertoBuild;
    }

    public void setConcertoBuild(String concertoBuild) {
        this.concertoBuild = concertoBuild;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }
}
