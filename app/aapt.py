#!/usr/bin/env python3
"""Stages the app's sources, and builds its resources with Debian's aapt (v1): stages src/main/res in
a form aapt v1 reads (navigation graphs compiled as xml), merges the AARs' manifests into the app's, writes R for the app,
its library packages and every AAR package, and Robolectric's test_config.properties."""
import os, re, shutil, subprocess, sys, xml.etree.ElementTree as ET

app_dir, libs_target, target = sys.argv[1:4]
src = os.path.join(app_dir, '..', 'src', 'main')
PACKAGE = 'pl.mp.mcmaster'
EXTRA = ['pl.mp.library.appbase', 'pl.mp.library.book', 'pl.mp.library.feeds']
ANDROID = '{http://schemas.android.com/apk/res/android}'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
gen = os.path.join(target, 'generated-sources', 'r')
aar_dir = os.path.join(libs_target, 'aar')
aars = [os.path.join(aar_dir, n) for n in open(os.path.join(aar_dir, 'order.txt')).read().split()]

# 0. The sources, with the committed BookDatabase_Impl and HighlightedDao_Impl kept apart: Room's
# processor (kapt) must not see them, as it writes its own, which the build drops before javac
# compiles the committed ones.
IMPLS = ('BookDatabase_Impl.java', 'HighlightedDao_Impl.java')
sources, impls = os.path.join(target, 'src-main'), os.path.join(target, 'src-impl')
shutil.rmtree(sources, ignore_errors=True)
shutil.rmtree(impls, ignore_errors=True)
for root, _, files in os.walk(os.path.join(src, 'java')):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), os.path.join(src, 'java'))
        dest = os.path.join(impls if f in IMPLS else sources, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        shutil.copy(os.path.join(root, f), dest)

# 1. The app's resources, navigation graphs as xml.
res = os.path.join(target, 'res-app')
shutil.rmtree(res, ignore_errors=True)
graphs = []
for root, _, files in os.walk(os.path.join(src, 'res')):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), os.path.join(src, 'res'))
        folder = rel.split(os.sep)[0]
        if folder == 'navigation':
            graphs.append(f[:-4])
            rel = os.path.join('xml', *rel.split(os.sep)[1:])
        os.makedirs(os.path.dirname(os.path.join(res, rel)), exist_ok=True)
        data = open(os.path.join(root, f), 'rb').read()
        if f.endswith('.xml'):
            data = data.replace(b'@navigation/', b'@xml/')
        open(os.path.join(res, rel), 'wb').write(data)

# 2. Every id used anywhere, declared up front (aapt v1 rejects forward @id references).
ids = set()
for d in [res] + [os.path.join(a, 'res') for a in aars]:
    for root, _, files in os.walk(d):
        for f in files:
            if f.endswith('.xml'):
                ids.update(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', open(os.path.join(root, f), encoding='utf-8').read()))
ids_res = os.path.join(target, 'res-ids')
os.makedirs(os.path.join(ids_res, 'values'), exist_ok=True)
with open(os.path.join(ids_res, 'values', 'ids.xml'), 'w') as f:
    f.write('<resources>\n' + ''.join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')

# 3. The manifest, with the AARs' application components merged in.
ET.register_namespace('android', ANDROID[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')
manifest = ET.parse(os.path.join(src, 'AndroidManifest.xml'))
application = manifest.getroot().find('application')
known = {c.get(ANDROID + 'name'): c for c in application}
packages = []
for a in aars:
    m = os.path.join(a, 'AndroidManifest.xml')
    if not os.path.exists(m):
        continue
    root = ET.fromstring(open(m, encoding='utf-8').read().replace('${applicationId}', manifest.getroot().get('package')))
    packages.append(root.get('package'))
    lib_app = root.find('application')
    for child in ([] if lib_app is None else list(lib_app)):
        name = child.get(ANDROID + 'name')
        if name in known:
            have = {c.get(ANDROID + 'name') for c in known[name]}
            known[name].extend(c for c in child if c.get(ANDROID + 'name') not in have)
        else:
            known[name] = child
            application.append(child)
merged = os.path.join(target, 'merged', 'AndroidManifest.xml')
os.makedirs(os.path.dirname(merged), exist_ok=True)
manifest.write(merged, encoding='utf-8', xml_declaration=True)

# 4. aapt.
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--max-res-version', '30', '-M', merged, '--custom-package', PACKAGE,
       '-I', FRAMEWORK, '-S', res]
for a in aars:
    if os.path.isdir(os.path.join(a, 'res')):
        cmd += ['-S', os.path.join(a, 'res')]
cmd += ['-S', ids_res]
assets = os.path.join(src, 'assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-J', gen, '--extra-packages', ':'.join(EXTRA), '--output-text-symbols', target,
        '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)

# 5. R: nested classes open for the AAR packages' R, R.navigation aliases for the graphs.
app_r = os.path.join(gen, *PACKAGE.split('.'), 'R.java')
kinds = re.findall(r'public static final class (\w+) \{', open(app_r).read())
for p in [PACKAGE] + EXTRA:
    path = os.path.join(gen, *p.split('.'), 'R.java')
    text = open(path).read()
    if p == PACKAGE:
        text = text.replace('public static final class', 'public static class')
    if graphs:
        alias = ''.join(f'        public static final int {g} = {PACKAGE}.R.xml.{g};\n' for g in graphs)
        text = text.rstrip()[:-1] + '    public static final class navigation {\n' + alias + '    }\n}\n'
    open(path, 'w').write(text)
for p in sorted(set(packages) - set([PACKAGE] + EXTRA)):
    d = os.path.join(gen, *p.split('.'))
    os.makedirs(d, exist_ok=True)
    body = ''.join(f'    public static final class {k} extends {PACKAGE}.R.{k} {{}}\n' for k in kinds)
    open(os.path.join(d, 'R.java'), 'w').write(f'package {p};\n\npublic final class R {{\n{body}}}\n')

# 6. Robolectric's view of the build.
config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={merged}\nandroid_merged_resources={res}\n'
            f'android_merged_assets={assets}\nandroid_resource_apk={os.path.join(target, "resources.ap_")}\n'
            f'android_custom_package={PACKAGE}\n')
