#!/usr/bin/env python3
"""Unpacks the AARs listed in target/aars.txt: classes into target/classes, resources (rewritten
where Debian's aapt v1 cannot read them) and manifests into target/aar/<name>/, in listed order."""
import os, re, shutil, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, 'classes')
out = os.path.join(target, 'aar')
aars = [p for p in open(os.path.join(target, 'aars.txt')).read().strip().split(os.pathsep) if p]
os.makedirs(classes, exist_ok=True)
os.makedirs(out, exist_ok=True)


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    return text


names = []
for aar in aars:
    name = os.path.basename(aar)[:-4]
    names.append(name)
    dest = os.path.join(out, name)
    stamp = os.path.join(dest, '.stamp')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        continue
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(dest, os.path.basename(entry))
                with open(jar, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for e in j.namelist():
                        if not e.endswith('/') and not e.endswith('module-info.class'):
                            j.extract(e, classes)
            elif entry.startswith('res/') or entry in ('AndroidManifest.xml', 'R.txt'):
                if entry.endswith('/'):
                    continue
                z.extract(entry, dest)
    for root, _, files in os.walk(os.path.join(dest, 'res')):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding='utf-8').read()
            new = rewrite_values(text) if os.path.basename(root).startswith('values') else text
            new = new.replace('android:lStar=', 'android_lStar_unused=') if 'android:lStar=' in new else new
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)
    open(stamp, 'w').close()
with open(os.path.join(out, 'order.txt'), 'w') as f:
    f.write('\n'.join(names) + '\n')
