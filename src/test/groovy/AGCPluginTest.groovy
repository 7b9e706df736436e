import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Builds a copy of example/ through the AndroidBuild stand-in, as a user runs it. */
class AGCPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    File app

    /** Gradle keeps the System.out that it finds first, so the console is copied from the start. */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream()
    static {
        PrintStream stdout = System.out
        System.out = new PrintStream([write: { int b -> stdout.write(b); console.write(b) }] as OutputStream, true)
    }

    @After
    void clearAgp() {
        System.clearProperty('agp')
    }

    /** Copies the example, lets prepare change the copy, runs the tasks and gives the console. */
    String build(Closure prepare, String... tasks) {
        app = tmp.newFolder('app')
        new File('example').eachFileRecurse { File f ->
            File to = new File(app, f.path - 'example/')
            f.directory ? to.mkdirs() : (to.bytes = f.bytes)
        }
        prepare()
        console.reset()
        AndroidBuild.build(([app.path] + tasks.toList()) as String[])
        return console.toString()
    }

    File file(String path) {
        new File(app, path)
    }

    void edit(String path, Closure change) {
        file(path).text = change(file(path).text)
    }

    @Test
    void bothVariantsUseTheJson() {
        String out = build({}, 'assembleRelease')
        ['debug', 'release'].each {
            assert out.contains("The variant: ${it}, Use the json file: ${file('agconnect-services.json').canonicalPath}")
        }
    }

    @Test
    void variantWithoutJsonGetsNoTask() {
        String out = build({
            file('src/debug').mkdirs()
            assert file('agconnect-services.json').renameTo(file('src/debug/agconnect-services.json'))
        }, 'assembleRelease', 'processDebugAGCPlugin')
        assert out.contains("The variant: debug, Use the json file: ${file('src/debug/agconnect-services.json').canonicalPath}")
        assert out.contains("There's no json file")
        assert !out.contains('processReleaseAGCPlugin')
        assert file('build/generated/res/agc/debug/raw/agconnect_services.json').exists()
    }

    @Test
    void rootWithoutAndroidPluginStops() {
        System.setProperty('agp', '')
        Throwable error = null
        try {
            build({}, 'assembleRelease')
        } catch (Throwable t) {
            error = t
        }
        while (error != null && !(error instanceof IllegalStateException)) {
            error = error.cause
        }
        assert error?.message == 'com.android.tools.build:gradle is no set in the root build.gradle file'
    }

    @Test
    void resourceTaskWritesRawJsonBeforeMerge() {
        String out = build({}, 'assembleRelease')
        assert out.indexOf('> Task :processReleaseAGCPlugin') < out.indexOf('> Task :mergeReleaseResources')
        String json = file('agconnect-services.json').text
        assert file('build/generated/res/agc/release/raw/agconnect_services.json').text == json
        assert file('build/intermediates/res/merged/release/raw/agconnect_services.json').text == json
    }

    @Test
    void otherPackageNameWarns() {
        String out = build({
            edit('agconnect-services.json') { it.replace('com.example.agcdemo', 'com.example.other') }
        }, 'assembleRelease')
        assert out.contains('--W- The package_name com.example.other')
        assert out.contains('> Task :assembleRelease')
    }

    @Test
    void manifestGetsAppId() {
        build({}, 'assembleRelease')
        String manifest = file('build/intermediates/merged_manifests/release/AndroidManifest.xml').text
        String meta = '<meta-data android:name="com.huawei.agconnect.agcp.appid" android:value="101234567"/>'
        assert manifest.replace(meta, '') == file('src/main/AndroidManifest.xml').text
        assert manifest.indexOf('<application') < manifest.indexOf(meta)
        assert manifest.indexOf(meta) < manifest.indexOf('</application>')
    }

    @Test
    void manifestFalseLeavesManifest() {
        String out = build({ edit('build.gradle') { it.replace('manifest true', 'manifest false') } }, 'assembleRelease')
        assert out.contains('manifest flag is false')
        assert file('build/intermediates/merged_manifests/release/AndroidManifest.xml').text == file('src/main/AndroidManifest.xml').text
    }
}
