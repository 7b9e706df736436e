/*
 * Paths into the json, split at '/' by ConfigFile, so 'client/appid' reads json.client.appid.
 */
package com.huawei.agconnect.agcp

/**
 * The keys of ConfigFile.mappingValues.
 */
class MappingKey {
    static final String KEY_GW_URL = 'agcgw/url'
    static final String KEY_APP_ID = 'client/appid'
    static final String KEY_CLIENT_ID = 'client/client_id'
    static final String KEY_CLIENT_SECRET = 'client/client_secret'
    static final String KEY_COLLECTOR_URL = 'service/analytics/collector_url'
}
