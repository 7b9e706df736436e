/*
 * Gradle task that packs an Android variant's mapping file into a zip and uploads it with the
 * settings read from the config file. The action processes the config, checks that the required
 * keys are present, resolves a version name, zips the mapping file, gets a client token and then
 * uploads. The config file, variant and project fields come only from setters and are read without
 * null checks, so they must be set before the task runs. A missing mapping file, a missing token
 * or a failed upload is logged and does not fail the build.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import com.huawei.agconnect.https.UploadMappingResponse
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class MappingUploadTask extends DefaultTask {

    private ConfigFile configFile

    private File mappingZip

    private String appVersion

    private ApplicationVariant variant

    private Project project

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion
    }

    @OutputFile
    public File getMappingDir() {
        return mappingZip
    }

    public void setMappingZip(File mappingZip) {
        this.mappingZip = mappingZip
    }

    public void setVariant(ApplicationVariant variant) {
        this.variant = variant
    }

    @InputFile
    public File getConfigFile() {
        return configFile.getConfigFile()
    }

    public void setConfigFile(ConfigFile configFile) {
        this.configFile = configFile
    }

    public void setProject(Project project) {
        this.project = project
    }

    @InputFile @Optional
    public File getMappingFile() {
        return variant.getMappingFile()
    }

    /**
     * Set only inside action(), so checkParam() reads null if it is called before action() runs.
     */
    private Map<String, String> configValues

    @TaskAction
    void action() {
        configFile.process()
        // This must be assigned before checkParam(), which reads these values.
        configValues = configFile.mappingValues
        checkParam()
        def versionName = getVersionName()
        def mappingFile = variant.getMappingFile()
        // A missing mapping file logs an error and returns instead of throwing, so the build goes
        // on.
        if (mappingFile == null || !mappingFile.exists()) {
            logError("ERROR: can not find mapping file")
            return
        }
        // The zip is placed in the same directory as the mapping file.
        File mappingZip = new File(mappingFile.getParent(),"mapping.zip")
        ZipUtils.zip(mappingFile, mappingZip)
        // If zipping produced no file, the task ends without logging anything.
        if (mappingZip.exists()) {
            String clientToken = MappingBackend.getClientToken(configValues)
            if (clientToken == null) {
                logError("ERROR: can not get client token, "
                        + "please make sure network can access to AGC Gateway")
                return
            }
            UploadMappingResponse response = MappingBackend.upLoadMapping(configValues,
                    versionName, clientToken, mappingZip)
            // Success is only the string result code "0"; a null response or any other code is
            // logged as a failure.
            if (response != null && "0" == response.getResult_code()) {
                logWarn(String.format("Upload mapping file successfully, "
                        + "appVersion is %s, "
                        + "appid is %s, "
                        + "productFlavors is %s",
                        versionName, configValues.get(MappingKey.KEY_APP_ID), variant.name))
            } else {
                logError("Upload mapping file failed")
            }
        }
    }

    /**
     * Throws on the first missing key, so one run reports only one key; it checks that each key is
     * present, not what its value is.
     */
    public void checkParam() {
        if (!configValues.containsKey(MappingKey.KEY_GW_URL)) {
            throw new GradleException(getErrorMsg("agcgw/url"))
        }
        if (!configValues.containsKey(MappingKey.KEY_APP_ID)) {
            throw new GradleException(getErrorMsg("client/appid"))
        }
        if (!configValues.containsKey(MappingKey.KEY_CLIENT_ID)) {
            throw new GradleException(getErrorMsg("client/client_id"))
        }
        if (!configValues.containsKey(MappingKey.KEY_CLIENT_SECRET)) {
            throw new GradleException(getErrorMsg("client/client_secret"))
        }
        if (!configValues.containsKey(MappingKey.KEY_COLLECTOR_URL)) {
            throw new GradleException(getErrorMsg("service/analytics/collector_url"))
        }
    }

    private String getErrorMsg(String keyName) {
        return String.format("ERROR: Required parameters not found in agconnect-services.json file, "
                + "please make sure %s is in the file", keyName)
    }

    public getVersionName() {
        // A non-empty appVersion wins; otherwise the merged flavor's versionName is used, then the
        // variant's, so an empty appVersion falls through to the flavor.
        if (appVersion != null && appVersion != "") {
            return appVersion
        } else {
            def versionName = variant.mergedFlavor.versionName
            if (versionName == null) {
                versionName = variant.versionName
            }
            if (versionName == null) {
                throw new GradleException("ERROR: versionName is null,"
                        + " please set the versionName in gradle file or manifest file")
            }
            return versionName
        }
    }

    private void logWarn(String msg) {
        project.logger.warn("--W- " + msg)
    }

    private void logError(String msg) {
        project.logger.error("--E- " + msg)
    }
}
