"""Build step: rewrites the AARs' res (given folder) into forms Debian's older aapt reads.

<id name="x"/> becomes <item type="id" name="x"/>; format= is dropped from <attr name="android:...">
inside a styleable; an attr repeated in one styleable is dropped; "@id/ in layouts becomes "@+id/.
"""
import os, re, sys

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
