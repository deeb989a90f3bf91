/*
 * Plain Serializable holder for five device and app strings, with no behavior.
 */
package com.beldafen.mobile.model;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public String serial;
    public String regid;
    public String app_version;
    public String device;
    public String os_version;
}
