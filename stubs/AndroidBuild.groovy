/*
 * Stand-in for Gradle's command line and the Android Gradle plug-in: AndroidBuild <app folder> <task>...
 * builds the app with Gradle's ProjectBuilder, its debug and release variants made of copying tasks.
 */
import com.android.build.gradle.api.ApplicationVariant
import com.android.builder.model.ProductFlavor
import org.gradle.api.DomainObjectSet
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

import java.nio.file.Files

class AndroidBuild {

    static void main(String[] args) {
        try {
            build(args)
        } catch (Throwable t) {
            t.printStackTrace()
            System.exit(1)
        }
        System.exit(0)
    }

    static void build(String... args) {
        Project project = ProjectBuilder.builder().withProjectDir(new File(args[0]).canonicalFile)
                .withGradleUserHomeDir(Files.createTempDirectory('gradle').toFile()).build()
        String agp = System.getProperty('agp', '3.4.0')
        if (agp) {
            project.buildscript.dependencies.add('classpath', "com.android.tools.build:gradle:${agp}")
        }
        project.extensions.create('android', Android, project)
        project.apply plugin: 'com.huawei.agconnect.agcp'
        project.apply from: 'build.gradle'
        ['debug', 'release'].each { addVariant(project, it) }
        Set<Task> seen = []
        args.drop(1).each { run(project.tasks.getByName(it), seen) }
    }

    static void addVariant(Project project, String name) {
        Android android = project.android
        String cap = name.capitalize()
        List generatedRes = []
        def merge = project.tasks.register("merge${cap}Resources") {
            doLast { project.copy { from generatedRes; into "${project.buildDir}/intermediates/res/merged/${name}" } }
        }
        def manifestDir = project.layout.buildDirectory.dir("intermediates/merged_manifests/${name}")
        def manifest = project.tasks.register("process${cap}Manifest") {
            ext.manifestOutputDirectory = manifestDir
            doLast { project.copy { from 'src/main/AndroidManifest.xml'; into manifestDir } }
        }
        File mappingFile = project.file("build/outputs/mapping/${name}/mapping.txt")
        List assembleDeps = [merge, manifest]
        if (name == 'release') {
            assembleDeps << project.tasks.register('transformClassesAndResourcesWithR8ForRelease') {
                doLast { project.copy { from 'mapping.txt'; into mappingFile.parentFile } }
            }
        }
        def assemble = project.tasks.register("assemble${cap}") { dependsOn assembleDeps }
        DomainObjectSet outputs = project.objects.domainObjectSet(Map)
        // Only processManifestProvider is given, whatever agp says, while the Android plug-in
        // before 3.3.0 gives processManifest instead.
        outputs.add([processManifestProvider: manifest])
        android.applicationVariants.add([
                getName                    : { name },
                getDirName                 : { name },
                getApplicationId           : { android.defaultConfig.applicationId },
                getVersionName             : { android.defaultConfig.versionName },
                getMergedFlavor            : { [getVersionName: { android.defaultConfig.versionName }] as ProductFlavor },
                getMappingFile             : { mappingFile },
                getOutputs                 : { outputs },
                registerGeneratedResFolders: { generatedRes << it; true },
                getMergeResourcesProvider  : { merge },
                getAssemble                : { assemble.get() }
        ] as ApplicationVariant)
    }

    /** Runs a task after its dependencies, as Gradle does. */
    static void run(Task task, Set<Task> seen) {
        // Unlike Gradle, every task runs all its actions with no up-to-date check, and tasks are
        // ordered only by their dependencies, never by mustRunAfter or finalizedBy.
        if (seen.add(task)) {
            task.taskDependencies.getDependencies(task).each { run(it, seen) }
            println "> Task :${task.name}"
            task.actions.each { it.execute(task) }
        }
    }
}

class Android {
    final DefaultConfig defaultConfig
    final DomainObjectSet<ApplicationVariant> applicationVariants

    Android(Project project) {
        defaultConfig = project.objects.newInstance(DefaultConfig)
        applicationVariants = project.objects.domainObjectSet(ApplicationVariant)
    }

    void defaultConfig(Closure config) {
        defaultConfig.with(config)
    }
}

class DefaultConfig {
    String applicationId
    String versionName
}
