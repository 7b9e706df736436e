package com.huawei.agconnect.agcp

/**
 * The agcp { } block of an app's build file.
 */
class AGCPExtension {
    boolean manifest = true
    boolean mappingUpload = false
    boolean debug = false
    String appVersion
}
