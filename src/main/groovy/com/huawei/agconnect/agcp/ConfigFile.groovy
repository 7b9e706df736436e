package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import groovy.json.JsonSlurper
import org.gradle.api.Project

/**
 * The variant's agconnect-services.json: src/<variant dir>/ first, then the project folder.
 */
class ConfigFile {

    final File configFile

    final boolean usePlugin

    def json

    /** The values present of those that the mapping upload needs, keyed by their path. */
    final Map<String, String> mappingValues = [:]

    ConfigFile(Project project, ApplicationVariant variant) {
        configFile = [project.file("src/${variant.dirName}/agconnect-services.json"),
                      project.file('agconnect-services.json')].find { it.exists() }
        usePlugin = configFile != null
    }

    void process() {
        json = new JsonSlurper().parse(configFile)
        [MappingKey.KEY_GW_URL, MappingKey.KEY_APP_ID, MappingKey.KEY_CLIENT_ID, MappingKey.KEY_CLIENT_SECRET,
         MappingKey.KEY_COLLECTOR_URL].each { String key ->
            def value = key.tokenize('/').inject(json) { node, name -> node?.get(name) }
            if (value != null) {
                mappingValues.put(key, value as String)
            }
        }
    }
}
