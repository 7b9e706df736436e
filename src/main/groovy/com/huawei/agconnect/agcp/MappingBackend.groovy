/*
 * Calls the service gateway over HTTP. getClientToken trades the client id and secret for a bearer
 * token, and upLoadMapping sends that token with the zip's bytes as the body and the app id and
 * version in the query. Both go through post, so a non-200 status or an IOException shows up as a
 * null result.
 */
package com.huawei.agconnect.agcp

import com.huawei.agconnect.https.UploadMappingResponse
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class MappingBackend {

    static String getClientToken(Map<String, String> values) {
        String body = JsonOutput.toJson([client_id: values.get(MappingKey.KEY_CLIENT_ID),
                client_secret: values.get(MappingKey.KEY_CLIENT_SECRET), grant_type: 'client_credentials'])
        // The ?. also gives null when the answer has no access_token.
        return post(values.get(MappingKey.KEY_GW_URL) + '/oauth/token', body.bytes, [:])?.access_token
    }

    static UploadMappingResponse upLoadMapping(Map<String, String> values, String versionName, String token, File zip) {
        String query = "appId=${URLEncoder.encode(values.get(MappingKey.KEY_APP_ID), 'UTF-8')}&version=${URLEncoder.encode(versionName, 'UTF-8')}"
        def answer = post("${values.get(MappingKey.KEY_COLLECTOR_URL)}/mapping/upload?${query}", zip.bytes, [Authorization: 'Bearer ' + token])
        // Only result_code is kept from the answer.
        return answer == null ? null : new UploadMappingResponse(result_code: answer.result_code)
    }

    /** The JSON answer to the POST, or null when the call fails. */
    private static post(String url, byte[] body, Map<String, String> headers) {
        try {
            HttpURLConnection connection = new URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = 'POST'
            connection.doOutput = true
            // Headers must be set before the body is written, because HttpURLConnection refuses
            // request properties once the output stream has connected.
            headers.each { connection.setRequestProperty(it.key, it.value) }
            connection.outputStream.withStream { it.write(body) }
            return connection.responseCode == 200 ? new JsonSlurper().parse(connection.inputStream) : null
        } catch (IOException e) {
            return null
        }
    }
}
