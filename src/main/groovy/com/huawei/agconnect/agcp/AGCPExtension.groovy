/*
 * Settings of the agcp block; only manifest starts on, and appVersion starts null.
 */
package com.huawei.agconnect.agcp

class AGCPExtension {
    boolean manifest = true
    boolean mappingUpload = false
    boolean debug = false
    String appVersion
}
