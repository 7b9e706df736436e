package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.artifacts.Dependency

class AGCProcess {

    private final Project mProject
    private final ApplicationVariant mVariant
    private String mGradlePluginVersion
    private ConfigFile configFile

    private VersionAdapter mVersionAdapter

    AGCProcess(Project project, ApplicationVariant variant) {
        this.mProject = project
        this.mVariant = variant
        // Because `return` inside `each` only leaves the closure, the scan keeps going, so the
        // last com.android.tools.build:gradle entry sets the version.
        mProject.rootProject.buildscript.getConfigurations().getByName("classpath").getDependencies().each { Dependency d ->
            if (d.group == "com.android.tools.build" && d.name == "gradle") {
                return mGradlePluginVersion = d.version
            }
        }
        // Everything after this needs the plugin version, so a missing entry stops the build right
        // here.
        if (mGradlePluginVersion == null) {
            throw new IllegalStateException("com.android.tools.build:gradle is no set in the root build.gradle file")
        }
        mVersionAdapter = new VersionAdapter(mProject, mVariant, mGradlePluginVersion)
        configFile = new ConfigFile(mProject, mVariant)
    }

    private void logWarn(String msg) {
        mProject.logger.warn("--W- " + msg)
    }

    void process() {
        if (configFile.usePlugin) {
            logWarn("The variant: ${mVariant.name}, Use the json file: ${configFile.configFile}")
            processRes()
            processManifest()
            processMapping()
        } else {
            logWarn("The variant: ${mVariant.name}, There's no json file")
        }
    }

    private void processRes() {
        // The output folder is per variant; a variant whose dirName is "free/debug" writes to
        // build/generated/res/agc/free/debug.
        File intermediateDir = mProject.file("${mProject.buildDir}/generated/res/agc/${mVariant.dirName}")
        AGCPluginTask chResTask = mProject.tasks.create("process${mVariant.name.capitalize()}AGCPlugin", AGCPluginTask)
        chResTask.setVariant(mVariant)
        chResTask.setVariantDir(mVariant.dirName)
        chResTask.setProject(mProject)
        chResTask.setVersionAdapter(mVersionAdapter)
        chResTask.setIntermediateDir(intermediateDir)
        chResTask.setConfigFile(configFile)

        // Newer variant APIs give the application id as a text resource, so the task depends on it
        // and takes it lazily; older ones give a plain string.
        if (mVariant.respondsTo('applicationIdTextResource')) {
            chResTask.setPackageNameXOR2(mVariant.applicationIdTextResource)
            chResTask.dependsOn(mVariant.applicationIdTextResource)
        } else {
            chResTask.setPackageNameXOR1(mVariant.applicationId)
        }

        // The newer API registers a FileCollection built by the task, but resource merging still
        // needs an explicit dependency; the provider form is used when present so the merge task
        // isn't created early.
        if (mVariant.respondsTo('registerGeneratedResFolders')) {
            chResTask.ext.generatedResFolders = mProject.files(intermediateDir).builtBy(chResTask)
            mVariant.registerGeneratedResFolders(chResTask.generatedResFolders)
            if (mVariant.respondsTo('getMergeResourcesProvider')) {
                mVariant.mergeResourcesProvider.configure {
                    dependsOn chResTask
                }
            } else {
                mVariant.mergeResources.dependsOn(chResTask)
            }
        } else {
            mVariant.registerResGeneratingTask(chResTask, intermediateDir)
        }
    }

    void processManifest() {
        AGCPExtension extension = mProject.extensions.getByName('agcp')
        if (!extension.manifest) {
            logWarn("manifest flag is false, ignore processManifestTask")
            return
        }
        AGCManifestProcess agcManifestProcess = new AGCManifestProcess(mProject, mVariant, mVersionAdapter)
        agcManifestProcess.setConfigFile(configFile)
        agcManifestProcess.process()
    }

    void processMapping() {
        AGCPExtension extension = mProject.extensions.getByName('agcp')
        if (extension.mappingUpload) {
            // Only a variant named exactly 'debug' is skipped without the debug flag, so
            // 'freeDebug' still uploads.
            if (mVariant.name == 'debug' && !extension.debug) {
                return
            }
            String appVersion = extension.appVersion
            Task uploadTask
            // A DexGuard task takes priority; otherwise the transform task is looked up by
            // shrinker name, e.g. transformClassesAndResourcesWithR8ForRelease. If neither exists,
            // no upload task is added.
            Task dexguardTask = getTaskByName("dexguard" + mVariant.name.capitalize())
            if (dexguardTask != null) {
                createUploadMappingTask(dexguardTask, appVersion)
                return
            }
            uploadTask = getTaskByName("transformClassesAndResourcesWith" + getProguardType() + "For" + mVariant.name.capitalize())
            if (uploadTask != null) {
                createUploadMappingTask(uploadTask, appVersion)
            }
        }
    }

    def createUploadMappingTask(Task task, String appVersion) {
        File mappingFile = mProject.file("${mProject.buildDir}/outputs/mapping/${mVariant.dirName}/mapping.zip")
        MappingUploadTask mappingUploadTask = mProject.tasks.create('process' + mVariant.name.capitalize() + "MappingUpload", MappingUploadTask.class)
        mappingUploadTask.setMappingZip(mappingFile)
        mappingUploadTask.setProject(mProject)
        mappingUploadTask.setVariant(mVariant)
        mappingUploadTask.setConfigFile(configFile)
        mappingUploadTask.setAppVersion(appVersion)
        mappingUploadTask.dependsOn(task)
        return mVariant.getAssemble().dependsOn(mappingUploadTask)
    }

    /**
     * Gives null instead of throwing, and only finds tasks that already exist when it runs.
     */
    Task getTaskByName(String taskName) {
        try {
            return mProject.getTasks().getByName(taskName)
        } catch (UnknownTaskException e) {
            return null
        }
    }

    //default type is Proguard
    private getProguardType() {
        String proguardType = "Proguard"
        // Below 3.2.0 the result is always Proguard. From 3.4.0 the default is R8; 3.3.0 defaults
        // to Proguard. From 3.2.0 on, an android.enableR8 extra property of exactly "true" or
        // "false" overrides the default.
        if (GradleVersionTool.compareVersion(mVersionAdapter.mGradlePluginVersion, "3.2.0") >= 0) {
            if (GradleVersionTool.compareVersion(mVersionAdapter.mGradlePluginVersion, "3.4.0") >= 0) {
                proguardType = "R8"
            }
            def r8Flag = mProject.extensions.extraProperties.properties.get("android.enableR8")
            if ("false" == r8Flag) {
                proguardType = "Proguard"
            } else if ("true" == r8Flag) {
                proguardType = "R8"
            }
        }
        return proguardType
    }
}
