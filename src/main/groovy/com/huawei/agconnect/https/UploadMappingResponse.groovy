/*
 * Holds the gateway's result_code for one mapping upload.
 */
package com.huawei.agconnect.https

class UploadMappingResponse {
    String result_code
}
