/*
 * Adds the json's app id as meta-data to the application of each merged manifest of a variant.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import groovy.xml.XmlUtil
import org.gradle.api.Project

/**
 * Hooks a step onto the end of each manifest task of one variant. setConfigFile must be called
 * before those tasks run, because the step reads the json only then.
 */
class AGCManifestProcess {

    private final Project mProject
    private final ApplicationVariant mVariant
    private final VersionAdapter mVersionAdapter
    private ConfigFile configFile

    AGCManifestProcess(Project project, ApplicationVariant variant, VersionAdapter versionAdapter) {
        this.mProject = project
        this.mVariant = variant
        this.mVersionAdapter = versionAdapter
    }

    void setConfigFile(ConfigFile configFile) {
        this.configFile = configFile
    }

    void process() {
        // From 3.3.0 on, the task comes as a provider and its output folder as a Provider<Directory>.
        boolean lazy = GradleVersionTool.compareVersion(mVersionAdapter.mGradlePluginVersion, "3.3.0") >= 0
        // all also reaches outputs that are added after this call.
        mVariant.outputs.all { output ->
            if (lazy) {
                // configure leaves the task unrealized; the closure runs only when Gradle creates
                // the task.
                output.processManifestProvider.configure { task ->
                    task.doLast { addMetaData(task.manifestOutputDirectory.get().asFile) }
                }
            } else {
                output.processManifest.doLast { task -> addMetaData(task.manifestOutputDirectory) }
            }
        }
    }

    private void addMetaData(File manifestDir) {
        configFile.process()
        File manifest = new File(manifestDir, "AndroidManifest.xml")
        String metaData = "<meta-data android:name=\"com.huawei.agconnect.agcp.appid\" " +
                "android:value=\"${XmlUtil.escapeXml(configFile.mappingValues.get(MappingKey.KEY_APP_ID))}\"/>"
        // Only the first application tag changes. <application android:label="x"> keeps its tag
        // and gets the meta-data right after it, while <application/> loses its "/>" and becomes
        // an open and close pair around the meta-data.
        manifest.text = manifest.text.replaceFirst(/<application\b[^>]*?(\/?)>/) { String tag, String selfClosed ->
            selfClosed ? tag[0..-3] + ">${metaData}</application>" : tag + metaData
        }
    }
}
