/*
 * Stand-in for the mobile control server web-service bean ExportHandheldItem (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class ExportHandheldItem {

    final Map<String, Object> data;

    /**
     * Getters read the record the in-memory server stores, not a copy, so they show its later
     * writes (wipeHandheld sets eraseDataRequested). A web-service reply is instead unmarshalled
     * once, and its bean keeps that snapshot.
     */
    ExportHandheldItem(Map<String, Object> data) {
        this.data = data;
    }

    public String getAliasName() {
        Object v = data.get("aliasName");
        return v == null ? null : v.toString();
    }

    public String getClientVersion() {
        Object v = data.get("clientVersion");
        return v == null ? null : v.toString();
    }

    public String getDN() {
        Object v = data.get("dn");
        return v == null ? null : v.toString();
    }

    public String getDepartment() {
        Object v = data.get("department");
        return v == null ? null : v.toString();
    }

    public String getDisplayName() {
        Object v = data.get("displayName");
        return v == null ? null : v.toString();
    }

    public String getEraseDataState() {
        Object v = data.get("eraseDataState");
        return v == null ? null : v.toString();
    }

    public String getExchangeServer() {
        Object v = data.get("exchangeServer");
        return v == null ? null : v.toString();
    }

    public String getGUID() {
        Object v = data.get("guid");
        return v == null ? null : v.toString();
    }

    public String getGoodIntranetServer() {
        Object v = data.get("goodIntranetServer");
        return v == null ? null : v.toString();
    }

    public String getGoodMessagingServerVersion() {
        Object v = data.get("goodMessagingServerVersion");
        return v == null ? null : v.toString();
    }

    public String getHandheldID() {
        Object v = data.get("handheldID");
        return v == null ? null : v.toString();
    }

    public String getHandheldType() {
        Object v = data.get("handheldType");
        return v == null ? null : v.toString();
    }

    public String getMailboxDn() {
        Object v = data.get("mailboxDn");
        return v == null ? null : v.toString();
    }

    public String getNetworkID() {
        Object v = data.get("networkID");
        return v == null ? null : v.toString();
    }

    public String getOTAProvisioningStatus() {
        Object v = data.get("otaProvisioningStatus");
        return v == null ? null : v.toString();
    }

    public String getOTAURL() {
        Object v = data.get("otaURL");
        return v == null ? null : v.toString();
    }

    public String getOsVersion() {
        Object v = data.get("osVersion");
        return v == null ? null : v.toString();
    }

    public String getPhone() {
        Object v = data.get("phone");
        return v == null ? null : v.toString();
    }

    public String getPolicySetGUID() {
        Object v = data.get("policySetGUID");
        return v == null ? null : v.toString();
    }

    public String getSerialNo() {
        Object v = data.get("serialNo");
        return v == null ? null : v.toString();
    }

    public String getServerName() {
        Object v = data.get("serverName");
        return v == null ? null : v.toString();
    }

    public String getSoftware() {
        Object v = data.get("software");
        return v == null ? null : v.toString();
    }

    public boolean isEraseDataRequested() {
        return Boolean.TRUE.equals(data.get("eraseDataRequested"));
    }

    public boolean isGmxEnabled() {
        return Boolean.TRUE.equals(data.get("gmxEnabled"));
    }

    public boolean isSmimeEnabled() {
        return Boolean.TRUE.equals(data.get("smimeEnabled"));
    }
}
