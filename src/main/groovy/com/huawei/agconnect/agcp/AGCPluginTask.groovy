/*
 * Writes the variant's json as a raw resource, and warns when its package name is not the variant's.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.resources.TextResource
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Copies the variant's json into intermediateDir/raw and checks its package name. action reads
 * configFile, intermediateDir, project, variant and one of the package name fields, so their
 * setters must be called before the task runs.
 */
class AGCPluginTask extends DefaultTask {

    private ApplicationVariant variant

    private String variantDir

    private Project project

    private VersionAdapter versionAdapter

    private File intermediateDir

    private ConfigFile configFile

    // The package name comes as one of these two, whichever the variant API gives.
    private String packageNameXOR1

    private TextResource packageNameXOR2

    public void setVariant(ApplicationVariant variant) {
        this.variant = variant
    }

    public void setVariantDir(String variantDir) {
        this.variantDir = variantDir
    }

    public void setProject(Project project) {
        this.project = project
    }

    public void setVersionAdapter(VersionAdapter versionAdapter) {
        this.versionAdapter = versionAdapter
    }

    @OutputDirectory
    public File getIntermediateDir() {
        return intermediateDir
    }

    public void setIntermediateDir(File intermediateDir) {
        this.intermediateDir = intermediateDir
    }

    @InputFile
    public File getConfigFile() {
        return configFile.getConfigFile()
    }

    public void setConfigFile(ConfigFile configFile) {
        this.configFile = configFile
    }

    public void setPackageNameXOR1(String packageNameXOR1) {
        this.packageNameXOR1 = packageNameXOR1
    }

    public void setPackageNameXOR2(TextResource packageNameXOR2) {
        this.packageNameXOR2 = packageNameXOR2
    }

    @TaskAction
    void action() {
        // The json is parsed when the task runs, so the check below sees the file as it is at that
        // moment.
        configFile.process()
        // A resource name takes no '-'.
        File rawFile = new File(intermediateDir, "raw/agconnect_services.json")
        rawFile.parentFile.mkdirs()
        // The bytes are copied unchanged, so the resource matches the json exactly.
        rawFile.bytes = configFile.configFile.bytes
        // The TextResource wins when both fields are set.
        String packageName = packageNameXOR2 != null ? packageNameXOR2.asString() : packageNameXOR1
        // A json without client, or a client without package_name, gives null and so no warning. A
        // mismatch only warns and never stops the build.
        def jsonPackageName = configFile.json.client?.package_name
        if (jsonPackageName != null && jsonPackageName != packageName) {
            project.logger.warn("--W- The package_name ${jsonPackageName} in ${configFile.configFile} "
                    + "is not the package name ${packageName} of the variant: ${variant.name}")
        }
    }
}
