/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ManagedObjectSpecificDataDTO {
    private Integer dataOrder;
    private String name;
    private String code;
    private String value;
    private String config;
    private boolean displayAsPassword;

    public Integer getDataOrder() {
        return dataOrder;
    }

    public void setDataOrder(Integer dataOrder) {
        this.dataOrder = dataOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isDisplayAsPassword() {
        return displayAsPassword;
    }

    public void setDisplayAsPassword(boolean displayAsPassword) {
        this.displayAsPassword = displayAsPassword;
    }
}
