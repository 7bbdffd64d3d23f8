"""Build step: rewrites the AARs' res (given folder) into forms Debian's older aapt reads.

With --manifest APK MANIFEST it puts the manifest's action names that hold "-" back into the
compiled manifest in APK, where aapt was given them with "_" (same length, so the binary XML stays
valid).

<id name="x"/> becomes <item type="id" name="x"/>; format= is dropped from <attr name="android:...">
inside a styleable; an attr repeated in one styleable is dropped; "@id/ in layouts becomes "@+id/.
"""
import os, re, sys, zipfile

if sys.argv[1] == '--manifest':
    apk, manifest = sys.argv[2], sys.argv[3]
    names = re.findall(r'<action android:name="([a-z]*-[a-z-]*)"', open(manifest, encoding='utf-8').read())
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info.filename)) for info in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            if info.filename == 'AndroidManifest.xml':
                for name in names:
                    for encoding in ('utf-16-le', 'utf-8'):
                        data = data.replace(name.replace('-', '_').encode(encoding), name.encode(encoding))
            z.writestr(info, data)
    sys.exit(0)

for folder, _, names in os.walk(sys.argv[1]):
    for name in names:
        if not name.endswith('.xml'):
            continue
        path = os.path.join(folder, name)
        with open(path, encoding='utf-8') as f:
            text = f.read()
        old = text
        if os.path.basename(folder).startswith('values'):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

            def styleable(match):
                seen = set()

                def attr(m):
                    name = re.search(r'name="([^"]+)"', m.group(0)).group(1)
                    if name in seen:
                        return ''
                    seen.add(name)
                    if name.startswith('android:'):
                        return re.sub(r'\s+format="[^"]*"', '', m.group(0))
                    return m.group(0)
                return re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', attr, match.group(0), flags=re.S)
            text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)
        elif os.path.basename(folder).startswith('layout'):
            text = text.replace('"@id/', '"@+id/')
        if text != old:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)
