#!/usr/bin/env python3
"""Does the Android Gradle plugin's part of the build for Maven (run in the initialize phase).

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes).
2. Stages the AARs' resources for Debian's aapt 1, runs aapt over the app's and the AARs'
   resources: the app's R, the resource APK and R.txt; writes each library's R from its own R.txt
   with the final ids, and compiles them all into target/classes.
3. Removes the project's classes of an earlier build from target/classes.
4. Writes Robolectric's test_config.properties.
5. Relocates the parcelize compiler plugin to the unshaded compiler that kotlin-maven-plugin runs.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.cymero.music'
TEST_AARS = ('androidx.test.',)


def sources_newer(stamp, inputs):
    if not os.path.exists(stamp):
        return True
    made = os.path.getmtime(stamp)
    return any(os.path.getmtime(f) > made for f in inputs)


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name == 'META-INF/MANIFEST.MF':
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(name))


def stage_resources(aar, res_dir):
    """Copies the AAR's res/ with the rewrites that aapt 1 needs."""
    for name in aar.namelist():
        if not name.startswith('res/') or name.endswith('/'):
            continue
        folder = name.split('/')[1]
        level = re.search(r'-v(\d+)', folder)
        if level and int(level.group(1)) >= 30:
            continue
        data = aar.read(name)
        if name.endswith('.xml'):
            text = data.decode('utf-8')
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', text)
                text = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            data = text.encode('utf-8')
        out = os.path.join(res_dir, name[len('res/'):])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'wb') as f:
            f.write(data)


def read_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def library_r(package, lib_symbols, app_symbols):
    types = {}
    for (rtype, name), (jtype, _) in lib_symbols.items():
        value = app_symbols.get((rtype, name), (jtype, None))[1]
        if value is None and rtype == 'styleable' and name == 'ColorStateListItem_android_lStar':
            value = app_symbols[(rtype, 'ColorStateListItem_lStar')][1]
        if value is None:
            continue
        decl = 'int[]' if jtype == 'int[]' else 'int'
        value = value.replace('{', 'new int[] {') if decl == 'int[]' else value
        types.setdefault(rtype, []).append('    public static %s %s = %s;' % (decl, name, value))
    body = ''.join('  public static final class %s {\n%s\n  }\n' % (t, '\n'.join(lines))
                   for t, lines in sorted(types.items()))
    return 'package %s;\n\npublic final class R {\n%s}\n' % (package, body)


def android_resources(aars):
    gen = os.path.join(T, 'generated-sources', 'r')
    staged = os.path.join(T, 'aar-res')
    shutil.rmtree(gen, ignore_errors=True)
    shutil.rmtree(staged, ignore_errors=True)
    os.makedirs(gen)
    libraries = []
    res_args = ['-S', os.path.join(ROOT, 'src/main/res')]
    for path in aars:
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            if 'R.txt' not in names or 'AndroidManifest.xml' not in names:
                continue
            package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode()).group(1)
            lib_dir = os.path.join(staged, os.path.basename(path)[:-4])
            os.makedirs(lib_dir)
            with open(os.path.join(lib_dir, 'R.txt'), 'wb') as f:
                f.write(aar.read('R.txt'))
            libraries.append((package, os.path.join(lib_dir, 'R.txt')))
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                stage_resources(aar, os.path.join(lib_dir, 'res'))
                res_args += ['-S', os.path.join(lib_dir, 'res')]
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml')] + res_args +
                   ['-I', FRAMEWORK, '-J', gen, '--output-text-symbols', T,
                    '-F', os.path.join(T, 'resources.ap_')], check=True)
    app_symbols = read_symbols(os.path.join(T, 'R.txt'))
    done = {PACKAGE}
    for package, r_txt in libraries:
        if package in done:
            continue
        done.add(package)
        out = os.path.join(gen, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'w') as f:
            f.write(library_r(package, read_symbols(r_txt), app_symbols))
    sources = glob.glob(os.path.join(gen, '**', '*.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '--release', '17', '-d', os.path.join(T, 'classes')] + sources,
                   check=True)


def class_files():
    return [os.path.join(d, n) for d, _, names in os.walk(os.path.join(T, 'classes')) for n in names]


def test_config():
    folder = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
        f.write('android_merged_resources=%s\n' % os.path.join(ROOT, 'src/main/res'))
        f.write('android_merged_assets=%s\n' % os.path.join(ROOT, 'src/main/assets'))
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % PACKAGE)


def relocate_parcelize():
    tools = os.path.join(T, 'tools')
    out = os.path.join(tools, 'parcelize-relocated.jar')
    source = os.path.join(tools, 'kotlin-parcelize-compiler.jar')
    if not sources_newer(out, [source]):
        return
    rules = os.path.join(tools, 'rules.txt')
    with open(rules, 'w') as f:
        f.write('rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1\n')
    classpath = ':'.join(glob.glob(os.path.join(tools, '*.jar')))
    subprocess.run(['java', '-cp', classpath, 'org.pantsbuild.jarjar.Main', 'process', rules, source, out],
                   check=True)


def main():
    aars = sorted(glob.glob(os.path.join(T, 'aar', '*.aar')))
    resources = glob.glob(os.path.join(ROOT, 'src/main/res/**/*'), recursive=True)
    stamp = os.path.join(T, 'android.stamp')
    if sources_newer(stamp, aars + resources + [os.path.join(ROOT, 'src/main/AndroidManifest.xml'), __file__]):
        shutil.rmtree(os.path.join(T, 'classes'), ignore_errors=True)
        for path in aars:
            test = os.path.basename(path).startswith(TEST_AARS)
            dest = os.path.join(T, 'test-classes' if test else 'classes')
            with zipfile.ZipFile(path) as aar:
                for name in aar.namelist():
                    if name == 'classes.jar' or name.startswith('libs/') and name.endswith('.jar'):
                        unpack_jar(aar.read(name), dest)
        android_resources([a for a in aars if not os.path.basename(a).startswith(TEST_AARS)])
        with open(stamp, 'w') as f:
            f.write('\n'.join(class_files()))
    # The project's own classes of an earlier build would make Hilt skip its components.
    with open(stamp) as f:
        keep = set(f.read().split('\n'))
    for path in class_files():
        if path not in keep:
            os.remove(path)
    test_config()
    relocate_parcelize()


if __name__ == '__main__':
    main()
