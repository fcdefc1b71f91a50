#!/usr/bin/env python3
"""Make AAR res/ folders digestible for Debian's aapt v1 + framework-res API 29.
usage: fix-res.py FW_PUBLIC OUT_JSON RESDIR... (each RESDIR is copied to RESDIR-aapt1, fixed in place there;
FW_PUBLIC lists the framework's public resources, one "id type name" a line, taken from framework-res.apk)
 - "@id/x" in layouts -> "@+id/x" (aapt1 needs ids declared before use)
 - format= on android: attrs in declare-styleable -> removed (aapt1 sees a redefinition)
 - <dimen name=x>30%</dimen> -> <item type="dimen"> (aapt1 allows fractions only there)
 - <id name=x/>           -> <item type="id" name=x/>
 - <macro> (aapt2 only)   -> dropped, @macro/x references textually inlined
 - duplicate <attr> inside one <declare-styleable> -> deduplicated
 - android: attrs newer than API 29 inside declare-styleable -> removed, recorded in OUT_JSON
   (fix-r.py puts them back into R.java with their API 35 ids)
 - <item name="android:X"> with X newer than API 29 -> removed
 - resource dirs qualified -v31 and above -> dropped (runtime falls back to the unqualified ones)
"""
import json, os, re, shutil, sys
fw29 = set()
for l in open(sys.argv[1]):
    i, t, n = l.split(); fw29.add((t, n))
def known(t, n): return (t, n) in fw29 or (t, n.replace('.', '_')) in fw29
out_json = sys.argv[2]; dirs = sys.argv[3:]
MAXV = 30
def dir_version(name):
    m = re.search(r'-v(\d+)(?:-|$)', name); return int(m.group(1)) if m else 0
macros = {}
for d in dirs:
    for sub in os.listdir(d):
        if not sub.startswith('values'): continue
        for f in os.listdir(os.path.join(d, sub)):
            s = open(os.path.join(d, sub, f), encoding='utf-8').read()
            for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', s, re.S):
                macros[m.group(1)] = m.group(2).strip()
def inline_macros(s):
    for _ in range(5):
        s2 = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        if s2 == s: break
        s = s2
    return s
removed_styleable_attrs = []  # [styleable, attr]
dropped = []
ATTR_RE = re.compile(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)
def fix_styleable(m):
    head, body, tail = m.group(1), m.group(2), m.group(3)
    sname = re.search(r'name="([^"]+)"', head).group(1)
    seen = set()
    def one(am):
        n = am.group(1)
        if n in seen: return ''
        seen.add(n)
        if n.startswith('android:') and not known('attr', n[8:]):
            removed_styleable_attrs.append([sname, n[8:]]); return ''
        if n.startswith('android:'):  # aapt1 reads a format on an android: attr as a redefinition
            return re.sub(r'\s+format="[^"]*"', '', am.group(0))
        return am.group(0)
    return head + ATTR_RE.sub(one, body) + tail
def fix_values(s):
    s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
    s = re.sub(r'<macro\s+name="[^"]+"\s*>.*?</macro>', '', s, flags=re.S)
    s = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', fix_styleable, s, flags=re.S)
    def item(m):
        n = m.group(1)
        if n.startswith('android:') and not known('attr', n[8:]):
            dropped.append('item ' + n); return ''
        return m.group(0)
    s = re.sub(r'<item\s+name="([^"]+)"[^>]*?(?:/>|>.*?</item>)', item, s, flags=re.S)
    return s
for d in dirs:
    o = d.rstrip('/') + '-aapt1'
    if os.path.exists(o): shutil.rmtree(o)
    os.makedirs(o)
    for sub in os.listdir(d):
        if dir_version(sub) > MAXV:
            dropped.append('dir ' + os.path.join(d, sub)); continue
        os.makedirs(os.path.join(o, sub))
        for f in os.listdir(os.path.join(d, sub)):
            src, dst = os.path.join(d, sub, f), os.path.join(o, sub, f)
            if f.endswith('.xml'):
                s = open(src, encoding='utf-8').read()
                s = inline_macros(s)
                if sub.startswith('values'): s = fix_values(s)
                else: s = re.sub(r'"@id/', '"@+id/', s)  # aapt1 wants ids declared before use
                open(dst, 'w', encoding='utf-8').write(s)
            else:
                shutil.copyfile(src, dst)
json.dump({'styleable_android_attrs': removed_styleable_attrs, 'dropped': dropped}, open(out_json, 'w'), indent=1)
print('fix-res: %d dirs, %d macros inlined, %d styleable android attrs removed, %d items/dirs dropped'
      % (len(dirs), len(macros), len(removed_styleable_attrs), len(dropped)))
