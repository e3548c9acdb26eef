/*
 * Run by gmavenplus at generate-sources. Maven puts no AAR on a class path, so each AAR is unpacked
 * and its artifact's file swapped for its classes.jar; Debian's aapt then links the app's res with
 * every AAR's res into R classes (app and AAR packages) and a resources APK that holds the assets;
 * last, Robolectric's test_config.properties points at that APK and the manifest.
 */
def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')
def genDir = new File(target, 'generated-sources/r')
def resApk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def resDirs = []
def packages = []

// Maven 不把未知类型 aar 放进类路径：换成 classes.jar 后要求加入
def classpathAar = new org.apache.maven.artifact.handler.DefaultArtifactHandler('aar')
classpathAar.addedToClasspath = true

project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new java.util.zip.ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
    }
    def res = new File(dir, 'res')
    if (res.exists()) {
        // 旧版 aapt 不认 <id name="x"/>，改写成等价的 <item type="id" .../>
        res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.getText('UTF-8')
                def fixed = text.replaceAll(/<id\s+name=/, '<item type="id" name=')
                if (fixed != text) f.setText(fixed, 'UTF-8')
            }
        }
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = classpathAar
    }
}

genDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', new File(base, 'src/main/assets').path,
        '-I', '/usr/share/android-framework-res/framework-res.apk',
        '-J', genDir.path, '--extra-packages', packages.unique().join(':'), '-F', resApk.path]
def proc = cmd.execute()
def out = new StringBuilder()
proc.waitForProcessOutput(out, out)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed:\n" + out)

project.addCompileSourceRoot(genDir.path)
project.addCompileSourceRoot(new File(base, 'stubs/sherpa-onnx').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/license-server').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${resApk.path}\nandroid_merged_manifest=${manifest.path}\n" +
        "android_custom_package=com.brirador.windowpro\n"
