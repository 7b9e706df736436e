/*
 * Runs the plug-in end to end through AndroidBuild. Each test copies the example app into a
 * temporary folder, edits the copy, runs tasks, and then checks the captured console text and the
 * files that were written. Task order is checked by where each task's output lines fall in the
 * console. Tests that upload start a Gateway on a free port, and stop shuts that server down and
 * clears the agp property after every test, so the next test gets the defaults.
 */
import org.gradle.api.GradleException
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

import static org.junit.Assert.assertThrows

/** Builds a copy of example/ through the stand-ins, as a user runs it. */
class AGCPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    File app

    Gateway gateway

    /** Gradle keeps the System.out and err that it finds first, so the console is copied from the start. */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream()
    static {
        // Each byte goes both to the wrapped stream and to console. Coercing the map makes its
        // write closure the OutputStream's write(int), and the true turns on autoflush.
        Closure copy = { PrintStream stream -> new PrintStream([write: { int b -> stream.write(b); console.write(b) }] as OutputStream, true) }
        System.out = copy(System.out)
        System.err = copy(System.err)
    }

    @After
    void stop() {
        System.clearProperty('agp')
        // The ?. is needed because only tests that call upload have a gateway.
        gateway?.server?.stop(0)
    }

    /** Copies the example, lets prepare change the copy, runs the tasks and gives the console. */
    String build(Closure prepare, String... tasks) {
        app = tmp.newFolder()
        new File('example').eachFileRecurse { File f ->
            File to = new File(app, f.path - 'example/')
            f.directory ? to.mkdirs() : (to.bytes = f.bytes)
        }
        prepare()
        // The reset drops whatever prepare printed, such as the Gateway start line, so only the
        // build's output is checked.
        console.reset()
        // build is called rather than main, so an exception reaches the test instead of ending the
        // JVM through System.exit.
        AndroidBuild.build(([app.path] + tasks.toList()) as String[])
        return console.toString()
    }

    File file(String path) {
        new File(app, path)
    }

    void edit(String path, Closure change) {
        file(path).text = change(file(path).text)
    }

    /** Turns the upload on and starts the gateway on a free port. */
    void upload(String lines = '') {
        // Stops any earlier gateway, because a test may call build and upload more than once.
        gateway?.server?.stop(0)
        edit('build.gradle') { it.replace('mappingUpload false', 'mappingUpload true') + lines }
        // Port 0 asks the system for a free port. The socket is closed at once so that Gateway can
        // bind that port, and every '8089' in the json is then pointed at it.
        int port = new ServerSocket(0).withCloseable { it.localPort }
        edit('agconnect-services.json') { it.replace('8089', "${port}") }
        gateway = new Gateway(file('agconnect-services.json'))
    }

    @Test
    void startWritesResourceAndManifest() {
        String out = build({}, 'assembleRelease')
        ['debug', 'release'].each {
            assert out.contains("The variant: ${it}, Use the json file: ${file('agconnect-services.json').canonicalPath}")
        }
        // The resource task must run before resources are merged, or the raw file would miss the
        // merge.
        assert out.indexOf(':processReleaseAGCPlugin') < out.indexOf(':mergeReleaseResources')
        String json = file('agconnect-services.json').text
        assert file('build/generated/res/agc/release/raw/agconnect_services.json').text == json
        assert file('build/intermediates/res/merged/release/raw/agconnect_services.json').text == json
        // The expected manifest is the source manifest with the meta-data placed right after the
        // opening application tag; $0 stands for the matched tag.
        assert file('build/intermediates/merged_manifests/release/AndroidManifest.xml').text == file('src/main/AndroidManifest.xml').text
                .replaceFirst(/<application[^>]*>/, '$0<meta-data android:name="com.huawei.agconnect.agcp.appid" android:value="101234567"/>')
    }

    @Test
    void variantWithoutJsonGetsNoTask() {
        String json = 'src/debug/agconnect-services.json'
        // Moving the json into src/debug leaves release with none. The assert fails the test if
        // the move itself fails.
        String out = build({ assert file('src/debug').mkdirs() && file('agconnect-services.json').renameTo(file(json)) }, 'assembleRelease')
        assert out.contains("The variant: debug, Use the json file: ${file(json).canonicalPath}")
        // The debug variant does get a task, but assembleRelease never depends on it, so no
        // AGCPlugin task name appears.
        assert out.contains("The variant: release, There's no json file") && !out.contains('AGCPlugin')
    }

    @Test
    void rootWithoutAndroidPluginStops() {
        // An empty value makes AndroidBuild add no Android plug-in to the classpath, which the
        // plug-in must reject.
        System.setProperty('agp', '')
        assert assertThrows(IllegalStateException) { build({}, 'assembleRelease') }.message ==
                'com.android.tools.build:gradle is no set in the root build.gradle file'
    }

    @Test
    void otherPackageNameAndManifestFalseWarn() {
        String out = build({
            edit('agconnect-services.json') { it.replace('com.example.agcdemo', 'com.example.other') }
            edit('build.gradle') { it.replace('manifest true', 'manifest false') }
        }, 'assembleRelease')
        assert out.indexOf('--W- The package_name com.example.other') < out.indexOf(':assembleRelease')
        assert out.contains('manifest flag is false')
        // With manifest false, the merged manifest stays identical to the source.
        assert file('build/intermediates/merged_manifests/release/AndroidManifest.xml').text == file('src/main/AndroidManifest.xml').text
    }

    @Test
    void mappingReachesGateway() {
        String out = build({ upload() }, 'assembleRelease')
        // The upload has to wait for R8, because R8 is what writes mapping.txt.
        assert out.indexOf(':transformClassesAndResourcesWithR8ForRelease') < out.indexOf(':processReleaseMappingUpload')
        assert out.indexOf('Upload mapping file successfully, appVersion is 1.0.3,') < out.indexOf(':assembleRelease')
        // The gateway stores each upload as <appId>-<version>.zip, with the mapping as its only
        // entry.
        new ZipFile(new File(gateway.folder, '101234567-1.0.3.zip')).withCloseable { zip ->
            assert zip.getInputStream(zip.getEntry('mapping.txt')).text == file('mapping.txt').text
        }
    }

    @Test
    void wrongSecretGetsNoToken() {
        String out = build({
            upload()
            edit('agconnect-services.json') { it.replace('example-secret', 'other') }
        }, 'assembleRelease')
        assert out.indexOf('can not get client token') < out.indexOf(':assembleRelease')
        // An empty or missing list means the gateway stored nothing.
        assert !gateway.folder.list()
    }

    @Test
    void missingCollectorUrlStops() {
        assert assertThrows(GradleException) {
            build({
                upload()
                // Renaming the key removes service/analytics/collector_url from the json, so the
                // build must fail naming that path.
                edit('agconnect-services.json') { it.replace('collector_url', 'other') }
            }, 'assembleRelease')
        }.message.contains('make sure service/analytics/collector_url is in the file')
    }

    @Test
    void debugUploadsOnlyWithDebugFlag() {
        // Declares a debug R8 task, so that the debug flag alone decides whether a debug upload
        // task appears.
        String r8 = '\ntask transformClassesAndResourcesWithR8ForDebug'
        assert !build({ upload(r8) }, 'assembleDebug').contains('MappingUpload')
        assert build({ upload(r8 + '\nagcp { debug true }') }, 'assembleDebug').contains(':processDebugMappingUpload')
    }

    @Test
    void uploadFollowsTheShrinker() {
        String proguard = 'transformClassesAndResourcesWithProguardForRelease', r8on = "\nproject.ext['android.enableR8'] = "
        // Each row gives the agp version, the lines added to build.gradle, and the task expected
        // right before the upload: R8 only from 3.3.0 with android.enableR8 'true', ProGuard
        // otherwise, and dexguardRelease whenever that task exists.
        [['3.3.0', '', proguard], ['3.3.0', r8on + "'true'", 'transformClassesAndResourcesWithR8ForRelease'],
         ['3.1.0', r8on + "'true'", proguard], ['3.4.0', r8on + "'false'", proguard],
         ['3.4.0', '\ntask dexguardRelease', 'dexguardRelease']].each { String agp, String lines, String before ->
            System.setProperty('agp', agp)
            // Setting manifest false keeps the manifest step out, because below 3.3.0 it would
            // look for processManifest. Running only processReleaseMappingUpload means the console
            // lists just that task and what it depends on.
            String out = build({ upload("\nagcp { manifest false }\ntask ${proguard}${lines}") }, 'processReleaseMappingUpload')
            assert out.readLines().findAll { it.startsWith('> Task') } == ["> Task :${before}", '> Task :processReleaseMappingUpload']
        }
    }
}
