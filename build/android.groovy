// Android build step for Maven (runs in gmavenplus:execute, phase generate-sources).
// 1. Dependencies marked with the exclusion *:* are "Android roots": their transitive graph is collected here
//    (Maven cannot: AndroidX POMs name AAR deps without <type>aar</type>), highest version wins (like Gradle),
//    each artifact is fetched as jar or aar (whichever exists), AARs are unpacked and their classes.jar (+ libs/*.jar)
//    put on the project class path in place of the .aar.
// 2. Resources: aapt compiles app res + every AAR's res into one resource APK, writes R.java for every library
//    package (--extra-packages), checks the hand-kept app R.java against aapt's ids, merges the manifests and
//    writes com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.Artifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.concurrent.Executors
import java.util.zip.ZipFile

long t0 = System.currentTimeMillis()
def P = project.properties
File out = new File(project.build.directory, 'android')
out.mkdirs()
def repos = project.remoteProjectRepositories
RepositorySystem system = session.container.lookup(RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.setDependencyGraphTransformer(null)          // keep every version; we pick the highest ourselves
def typeReg = rs.artifactTypeRegistry

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'; jarHandler.language = 'java'; jarHandler.addedToClasspath = true

// ---------- 0. sources ----------
// Kotlin compiles src/main/java less the files that build/sources-out.txt lists (paths under the app package folder;
// '#' starts a comment). The rest is linked into target/android/src. The list only ever shrinks.
File mainJava = new File(project.basedir, 'src/main/java')
File outList = new File(project.basedir, 'build/sources-out.txt')
String appDir = P['android.package'].replace('.', '/') + '/'
Set<String> leftOut = (outList.exists() ? outList.readLines() : []).collect { it.replaceAll(/#.*/, '').trim() }.findAll { it } as Set
File srcTree = new File(out, 'src')
srcTree.deleteDir()
int linked = 0
mainJava.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = mainJava.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char)
    if (rel.startsWith(appDir) && rel.substring(appDir.length()) in leftOut) return
    File link = new File(srcTree, rel); link.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath().toAbsolutePath()); linked++
}
def unknown = leftOut.findAll { !new File(mainJava, appDir + it).exists() }
if (unknown) throw new IllegalStateException("build/sources-out.txt names files that do not exist: " + unknown.sort().join(', '))
project.compileSourceRoots.remove(mainJava.path)   // kotlinc and javac read the linked tree instead
project.addCompileSourceRoot(srcTree.path)
log.info("android: ${linked} source files in the build, ${leftOut.size()} left out (build/sources-out.txt)")

// ---------- 1. collect ----------
def isRoot = { d -> d.exclusions.any { it.groupId == '*' && it.artifactId == '*' } }
def roots = project.dependencies.findAll(isRoot)
def managed = (project.dependencyManagement?.dependencies ?: []).collect { RepositoryUtils.toDependency(it, typeReg) }
def scopeRank = [compile: 0, provided: 1, runtime: 2, test: 3]
def best = [:]   // g:a:classifier -> [g,a,c,ext,version,scope]
roots.each { md ->
    def d = md.clone(); d.exclusions = []
    def dep = RepositoryUtils.toDependency(d, typeReg)
    def node = system.collectDependencies(rs, new CollectRequest([dep], managed, repos)).root
    String rootScope = md.scope ?: 'compile'
    def seen = Collections.newSetFromMap(new IdentityHashMap())
    def walk
    walk = { DependencyNode n ->
        if (!seen.add(n)) return
        def a = n.artifact
        if (a != null) {
            String k = "${a.groupId}:${a.artifactId}:${a.classifier}"
            String sc = rootScope == 'test' ? 'test' : (n.dependency?.scope == 'runtime' ? 'runtime' : rootScope)
            def cur = best[k]
            if (cur == null || new ComparableVersion(a.version) > new ComparableVersion(cur[4])) {
                best[k] = [a.groupId, a.artifactId, a.classifier, a.extension, a.version, cur == null ? sc : (scopeRank[sc] < scopeRank[cur[5]] ? sc : cur[5])]
            } else if (scopeRank[sc] < scopeRank[cur[5]]) cur[5] = sc
            if (a.extension == 'aar' && cur != null) best[k][3] = 'aar'
        }
        n.children.each { walk(it) }
    }
    walk(node)
}

// ---------- resolve (jar or aar, whichever exists) ----------
def pool = Executors.newFixedThreadPool(8)
def tryResolve = { g, a, c, ext, v ->
    try { system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, c, ext, v), repos, null)).artifact } catch (e) { null }
}
def futures = best.values().collect { b ->
    pool.submit({
        def order = b[3] == 'aar' ? ['aar', 'jar'] : ['jar', 'aar']
        def r = tryResolve(b[0], b[1], b[2], order[0], b[4]) ?: tryResolve(b[0], b[1], b[2], order[1], b[4])
        r == null ? "${b[0]}:${b[1]}:${b[4]}".toString() : [r, b[5]]
    } as java.util.concurrent.Callable)
}
def resolved = futures.collect { it.get() }
pool.shutdown()
def missing = resolved.findAll { it instanceof String }
if (missing) throw new IllegalStateException("not served as jar or aar (pin another version in dependencyManagement): " + missing.sort().join(', '))

// ---------- unpack AARs, build the class path ----------

// aapt 1 (Debian) + API 29 framework-res.apk cannot read everything that AAR resources (built by aapt2 for API 35/36) contain:
// rewrite <id name=".."/> as <item type="id">, drop aapt2-only tags, drop dirs for API > 29 (values-v31 …) and drop
// android: attributes that API 29 does not define (android:lStar …). Robolectric still runs on SDK 35.
File frameworkApk = new File(P['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk')
int frameworkApi = (P['android.frameworkApi'] ?: '29') as int
File attrCache = new File(out, 'framework-attrs.txt')
if (!attrCache.exists()) {
    def dump = [P['android.aapt'] ?: 'aapt', 'dump', 'resources', frameworkApk.path].execute()
    def sb = new StringBuilder(); dump.consumeProcessErrorStream(new StringBuilder()); dump.inputStream.eachLine { l ->
        def m = (l =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/(\w+):/); if (m.find()) sb.append(m.group(1)).append('\n') }
    dump.waitFor()
    attrCache.text = sb.toString()
}
Set<String> frameworkAttrs = attrCache.readLines() as Set
def sanitizeRes = { File res ->
    if (!res.isDirectory()) return
    res.listFiles().each { d ->
        def q = (d.name =~ /-v(\d+)(?:-|$)/)
        if (q.find() && (q.group(1) as int) > frameworkApi) { d.deleteDir(); return }
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            String t = f.getText('UTF-8'), o = t
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
            t = t.replaceAll(/(?s)<(macro|overlayable|staging-public-group|public-group)\b.*?(<\/\1>|\/>)/, '')
            t = t.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { m0, n -> n in frameworkAttrs ? m0 : "" }
            t = t.replaceAll(/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { m0, n -> n in frameworkAttrs ? m0 : "" }
            t = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { m0, n -> (n in frameworkAttrs || n == "name") ? m0 : "" }
            if (t != o) f.setText(t, 'UTF-8')
        }
    }
}
File aarRoot = new File(out, 'aars')
def aars = []   // [dir, artifact]
def unpack = { File aar, String name ->
    File dir = new File(aarRoot, name)
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < aar.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(aar).withCloseable { z ->
            z.entries().each { e ->
                if (e.isDirectory()) return
                if (!(e.name == 'classes.jar' || e.name == 'AndroidManifest.xml' || e.name == 'R.txt' ||
                      e.name.startsWith('res/') || e.name.startsWith('assets/') || (e.name.startsWith('libs/') && e.name.endsWith('.jar')))) return
                File f = new File(dir, e.name); f.parentFile.mkdirs()
                z.getInputStream(e).withCloseable { i -> f.withOutputStream { o -> o << i } }
            }
        }
        sanitizeRes(new File(dir, 'res'))
        stamp.text = aar.path
    }
    dir
}
// KMP root "metadata" jars (.knm/.kotlin_metadata, no classes) are swapped for an empty jar. A jar with no classes but
// other content (e.g. nativeruntime-dist-compat: fonts/, hyphen-data/, native libs) must stay on the class path.
def isKmpMetadataOnly = { File jar -> new ZipFile(jar).withCloseable { z ->
    boolean kmp = false
    for (e in z.entries()) {
        if (e.name.endsWith('.class')) return false
        if (e.name.endsWith('.knm') || e.name.endsWith('.kotlin_metadata') || e.name == 'META-INF/kotlin-project-structure-metadata.json') kmp = true
    }
    kmp } }
def emptyJar = new File(out, 'empty.jar')
if (!emptyJar.exists()) new java.util.zip.ZipOutputStream(new FileOutputStream(emptyJar)).close()

def byKey = new LinkedHashMap<String, Artifact>()
def extra = []
def adopt = { Artifact art ->
    // AAR -> classes.jar (+ libs/*.jar as extra artifacts)
    if (art.type == 'aar' || art.file?.name?.endsWith('.aar')) {
        File dir = unpack(art.file, "${art.groupId}_${art.artifactId}_${art.version}")
        aars << [dir, art]
        File cj = new File(dir, 'classes.jar')
        art.file = cj.exists() ? cj : emptyJar
        art.artifactHandler = jarHandler
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lib ->
            def la = RepositoryUtils.toArtifact(new DefaultArtifact(art.groupId, art.artifactId, 'aarlib-' + lib.name.replace('.jar', ''), 'jar', art.version).setFile(lib))
            la.scope = art.scope; la.artifactHandler = jarHandler; extra << la
        }
    } else if (art.file != null && art.file.name.endsWith('.jar') && art.artifactHandler.addedToClasspath && isKmpMetadataOnly(art.file)) {
        art.file = emptyJar    // KMP root "metadata" jars: no classes
    }
    art
}
project.artifacts.each { a ->            // what Maven resolved itself (e.g. robolectric -> androidx.test:monitor aar)
    byKey["${a.groupId}:${a.artifactId}:${a.classifier ?: ''}".toString()] = adopt(a)
}
resolved.each { pair ->
    def ra = pair[0]; String scope = pair[1]
    String k = "${ra.groupId}:${ra.artifactId}:${ra.classifier ?: ''}"
    def old = byKey[k]
    if (old != null && new ComparableVersion(old.version) >= new ComparableVersion(ra.version)) {
        if (scopeRank[scope] < scopeRank[old.scope]) old.scope = scope
        return
    }
    Artifact ma = RepositoryUtils.toArtifact(ra)
    ma.scope = (old != null && scopeRank[old.scope] < scopeRank[scope]) ? old.scope : scope
    ma.artifactHandler = jarHandler
    if (old != null) aars.removeAll { it[1].is(old) }
    byKey[k] = adopt(ma)
}
def all = new LinkedHashSet<Artifact>(byKey.values()); all.addAll(extra)
project.setResolvedArtifacts(all)
new File(out, 'classpath.txt').text = all.collect { "${it.scope}\t${it.groupId}:${it.artifactId}:${it.version}\t${it.file}" }.join('\n') + '\n'
log.info("android: ${all.size()} artifacts on the class path, ${aars.size()} AARs unpacked (${System.currentTimeMillis() - t0} ms)")

// ---------- 2. resources ----------
String appPackage = P['android.package']
File appManifest = new File(project.basedir, P['android.manifest'] ?: 'src/main/AndroidManifest.xml')
File appRes = new File(project.basedir, P['android.res'] ?: 'src/main/res')
File appAssets = new File(project.basedir, P['android.assets'] ?: 'src/main/assets')
File frameworkRes = new File(P['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk')
String aapt = P['android.aapt'] ?: 'aapt'
// Sorted so that the overlay order does not depend on hash order; the app's res/ comes first (wins).
def libs = aars.sort { it[1].groupId + ':' + it[1].artifactId }
def resDirs = libs.collect { new File(it[0], 'res') }.findAll { it.isDirectory() && it.list().length > 0 }
def pkgOf = { File dir ->
    File m = new File(dir, 'AndroidManifest.xml')
    m.exists() ? new groovy.xml.XmlSlurper(false, false).parse(m).@package.text() : ''
}
def rPackages = libs.findAll { new File(it[0], 'R.txt').with { f -> f.exists() && f.length() > 0 } }
        .collect { pkgOf(it[0]) }.findAll { it && it != appPackage }.unique().sort()
        .findAll { !new File(project.basedir, 'src/main/java/' + it.replace('.', '/') + '/R.java').exists() } // hand-kept R wins

// Merged manifest (for Robolectric): app manifest + <application> children and <uses-permission> of every AAR.
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def appDoc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(appManifest.getText('UTF-8').replace('${applicationId}', appPackage).getBytes('UTF-8')))
def ANDROID = 'http://schemas.android.com/apk/res/android'
def appEl = appDoc.documentElement.getElementsByTagName('application').item(0)
def nameOf = { el -> el.getAttributeNS(ANDROID, 'name') }
def existing = [:]
def kids = { el -> def l = []; def nl = el.childNodes; for (int i = 0; i < nl.length; i++) if (nl.item(i).nodeType == 1) l << nl.item(i); l }
kids(appEl).each { existing[it.tagName + '|' + nameOf(it)] = it }
def perms = kids(appDoc.documentElement).findAll { it.tagName == 'uses-permission' }.collect { nameOf(it) } as Set
libs.each { lib ->
    File m = new File(lib[0], 'AndroidManifest.xml')
    if (!m.exists()) return
    def doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(m.text.replace('${applicationId}', appPackage).getBytes('UTF-8')))
    String libPkg = doc.documentElement.getAttribute('package')
    kids(doc.documentElement).each { el ->
        if (el.tagName == 'uses-permission' && perms.add(nameOf(el))) {
            appDoc.documentElement.insertBefore(appDoc.importNode(el, true), appEl)
        }
    }
    def libApp = doc.documentElement.getElementsByTagName('application').item(0)
    if (libApp == null) return
    kids(libApp).each { el ->
        String n = nameOf(el)
        if (n.startsWith('.')) { n = libPkg + n; el.setAttributeNS(ANDROID, 'android:name', n) }
        String key = el.tagName + '|' + n
        def have = existing[key]
        if (have == null) {
            def imp = appDoc.importNode(el, true); appEl.appendChild(imp); existing[key] = imp
        } else {   // same component twice (e.g. androidx.startup InitializationProvider): merge its children by name
            def names = kids(have).collect { it.tagName + '|' + nameOf(it) } as Set
            kids(el).each { c -> if (names.add(c.tagName + '|' + nameOf(c))) have.appendChild(appDoc.importNode(c, true)) }
        }
    }
}
if (appDoc.documentElement.getElementsByTagName('uses-sdk').length == 0) {
    def sdk = appDoc.createElement('uses-sdk')
    sdk.setAttributeNS(ANDROID, 'android:minSdkVersion', P['android.minSdk'] ?: '24')
    sdk.setAttributeNS(ANDROID, 'android:targetSdkVersion', P['android.targetSdk'] ?: '35')
    appDoc.documentElement.insertBefore(sdk, appDoc.documentElement.firstChild)
}
File merged = new File(out, 'AndroidManifest.xml')
def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'yes')
merged.withOutputStream { tf.transform(new javax.xml.transform.dom.DOMSource(appDoc), new javax.xml.transform.stream.StreamResult(it)) }

// Robolectric (binary resources) reads components from the manifest compiled INTO the resource APK, so aapt gets the
// merged manifest, minus android: attributes that the API 29 framework-res.apk does not know.
File aaptManifest = new File(out, 'aapt/AndroidManifest.xml'); aaptManifest.parentFile.mkdirs()
aaptManifest.setText(merged.getText('UTF-8').replaceAll(/\s+android:(\w+)="[^"]*"/) { m0, n -> n in frameworkAttrs ? m0 : "" }, 'UTF-8')
File gen = new File(project.build.directory, 'generated-sources/android-r')
gen.deleteDir(); gen.mkdirs()
File apk = new File(out, 'resources.ap_')
// Pin every id of the hand-kept R.java: copy res/ and add a public.xml generated from R.java (unless res/ has one).
File handR = new File(project.basedir, (P['android.handR'] ?: 'src/main/java/' + appPackage.replace('.', '/') + '/R.java'))
def parseR = { String src ->
    def m = [:]; String cls = null
    src.eachLine { l ->
        def c = (l =~ /static final class (\w+)/); if (c.find()) cls = c.group(1)
        def f = (l =~ /public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/)
        if (f.find() && cls) m["$cls.${f.group(1)}".toString()] = Long.decode(f.group(2))
    }; m
}
File appResCopy = new File(out, 'app-res')
appResCopy.deleteDir()
if (appRes.isDirectory()) appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    File t = new File(appResCopy, appRes.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs()
    java.nio.file.Files.copy(f.toPath(), t.toPath())
}
if (handR.exists() && !new File(appRes, 'values/public.xml').exists()) {
    File pub = new File(appResCopy, 'values/public.xml'); pub.parentFile.mkdirs()
    pub.setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + parseR(handR.text).collect { k, v ->
        def (t, n) = k.split('\\.', 2); "  <public type=\"$t\" name=\"$n\" id=\"0x${Long.toHexString(v)}\"/>" }.join('\n') + '\n</resources>\n', 'UTF-8')
}
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '-M', aaptManifest.path, '-I', frameworkRes.path, '-J', gen.path, '-F', apk.path]
if (appResCopy.isDirectory()) cmd += ['-S', appResCopy.path]
resDirs.each { cmd += ['-S', it.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
if (rPackages) cmd += ['--extra-packages', rPackages.join(':')]
new File(out, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
def proc = cmd.execute()
def so = new StringBuilder(), se = new StringBuilder()
proc.waitForProcessOutput(so, se)
if (proc.exitValue() != 0) {
    new File(out, 'aapt-error.txt').text = se.toString()
    throw new IllegalStateException("aapt failed (${proc.exitValue()}), see ${out}/aapt-error.txt:\n" + se.toString().readLines().take(40).join('\n'))
}
// The app keeps its own R.java: drop aapt's, but first check that every id in the hand-kept R matches aapt's.
File genAppR = new File(gen, appPackage.replace('.', '/') + '/R.java')
if (handR.exists() && genAppR.exists()) {
    def want = parseR(handR.text), got = parseR(genAppR.text)
    def bad = want.findAll { k, v -> got[k] != v }
    if (bad) throw new IllegalStateException("R ids differ from aapt's (pin them in res/values/public.xml): " +
            bad.take(20).collect { k, v -> "$k hand=$v aapt=${got[k]}" }.join(', '))
    genAppR.delete()
    log.info("android: ${want.size()} hand-kept R ids match aapt")
}
project.addCompileSourceRoot(gen.path)

File mergedAssets = new File(out, 'assets'); mergedAssets.mkdirs()
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = merged.path
props['android_resource_apk'] = apk.path
props['android_merged_assets'] = (appAssets.isDirectory() ? appAssets : mergedAssets).path
props['android_custom_package'] = appPackage
cfg.withWriter { props.store(it, 'written by build/android.groovy') }
log.info("android: aapt linked ${resDirs.size() + 1} res dirs, R for ${rPackages.size()} library packages (${System.currentTimeMillis() - t0} ms total)")
