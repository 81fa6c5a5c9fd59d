#!/usr/bin/env python3
"""Does the Android build steps Maven can't: unpacks the AARs (old support-library ones jetified),
puts their classes on the class path, mends what Debian's aapt v1 rejects, runs aapt for the
resource package and the app's R classes, and writes each library's R from the app's R.txt."""
import glob, os, re, shutil, subprocess, sys, zipfile

jetifier_classpath = sys.argv[1]
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.MpFish.FishPlanet.Calendar'
APP_R_PACKAGES = ['common.app.toolkit.core', 'common.toolkit.shared.base', 'com.solvivex.toolkitx.maps',
                  'com.toolkit.lib.maps', 'com.fishes.lib.app']
OLD_SUPPORT = ('material-calendarview', 'swipelayout', 'iab')

for d in ('aar', 'assets', 'generated-sources/r', 'r'):
    shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    os.makedirs(os.path.join(T, d))
if os.path.isdir('src/main/assets'):
    shutil.copytree('src/main/assets', T + '/assets', dirs_exist_ok=True)

def aars(name):
    return [p for p in open(os.path.join(T, name)).read().strip().split(os.pathsep) if p]

runtime = aars('aar-runtime.txt')
libraries = []
tests = [a for a in aars('aar-test.txt') if a not in runtime]
for n, (aar, main) in enumerate([(a, True) for a in runtime] + [(a, False) for a in tests]):
    folder = '%s/aar/%02d-%s' % (T, n, os.path.basename(aar)[:-4])
    if any(s in aar for s in OLD_SUPPORT):
        jetified = folder + '.aar'
        subprocess.check_call(['java', '-cp', jetifier_classpath, 'tools/Jetify.java', aar, jetified])
        aar = jetified
    zipfile.ZipFile(aar).extractall(folder)
    classes = T + ('/classes' if main else '/test-classes')
    for jar in glob.glob(folder + '/classes.jar') + glob.glob(folder + '/libs/*.jar'):
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes, [m for m in z.namelist() if not m.upper().startswith('META-INF/MANIFEST')])
    if os.path.isdir(folder + '/assets'):
        shutil.copytree(folder + '/assets', T + '/assets', dirs_exist_ok=True)
    package = re.search(r'package="([^"]+)"', open(folder + '/AndroidManifest.xml').read()).group(1)
    libraries.append((folder, package))
    for xml in glob.glob(folder + '/res/values*/*.xml'):
        text = open(xml, encoding='utf-8').read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        def once(styleable):
            seen = set()
            def attr(m):
                name = re.search(r'name="([^"]+)"', m.group(0)).group(1)
                if name in seen:
                    return ''
                seen.add(name)
                return re.sub(r'\s+format="[^"]*"', '', m.group(0)) if name.startswith('android:') else m.group(0)
            return re.sub(r'<attr\b[^>]*/>', attr, styleable.group(0))
        text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', once, text, flags=re.S)
        open(xml, 'w', encoding='utf-8').write(text)
    for xml in glob.glob(folder + '/res/layout*/*.xml'):
        text = open(xml, encoding='utf-8').read()
        open(xml, 'w', encoding='utf-8').write(text.replace('"@id/', '"@+id/'))

command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-S', 'src/main/res']
for folder, _ in libraries:
    if os.path.isdir(folder + '/res'):
        command += ['-S', folder + '/res']
command += ['-A', T + '/assets', '-J', T + '/generated-sources/r', '--extra-packages', ':'.join(APP_R_PACKAGES),
            '--output-text-symbols', T + '/r', '-F', T + '/resources.ap_']
subprocess.check_call(command)

values = {}
for line in open(T + '/r/R.txt'):
    kind, type_, name, value = line.rstrip('\n').split(' ', 3)
    values[(type_, name)] = (kind, value)
done = set(APP_R_PACKAGES + [APP_PACKAGE])
for folder, package in libraries:
    if package in done or not os.path.exists(folder + '/R.txt'):
        continue
    done.add(package)
    types = {}
    for line in open(folder + '/R.txt'):
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            types.setdefault(parts[1], []).append(parts[2])
    out = ['package %s;\n\npublic final class R {' % package]
    for type_, names in types.items():
        out.append('  public static final class %s {' % type_)
        for name in names:
            kind, value = values[(type_, name)]
            out.append('    public static final %s %s = %s;' % (kind, name, value))
        out.append('  }')
    out.append('}\n')
    path = '%s/generated-sources/r/%s/R.java' % (T, package.replace('.', '/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('\n'.join(out))
