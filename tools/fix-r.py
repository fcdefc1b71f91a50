#!/usr/bin/env python3
"""Put back into aapt1-generated R.java the android: attrs (newer than API 29) that fix-res.py removed
from declare-styleables: insert their API 35 ids into the int[] (kept sorted, as aapt does) and
renumber the Styleable_attr index fields."""
import json, os, re, sys
# API 35 ids of the android: attrs newer than the framework-res.apk that aapt reads (only these are met)
ids = {'lStar': 0x01010647}
info = json.load(open(sys.argv[1])); gen = sys.argv[2]
want = {}
for s, a in info['styleable_android_attrs']: want.setdefault(s, set()).add(a)
count = 0
for root, _, files in os.walk(gen):
    for f in files:
        if f != 'R.java': continue
        p = os.path.join(root, f); src = open(p).read()
        for s, attrs in want.items():
            m = re.search(r'(public static (?:final )?int\[\] %s = \{)([^}]*)(\};)' % re.escape(s), src)
            if not m: continue
            vals = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
            idx = {}
            for fm in re.finditer(r'public static (?:final )?int %s_([A-Za-z0-9_]+)\s*=\s*(\d+);' % re.escape(s), src):
                idx[int(fm.group(2))] = fm.group(1)
            entries = [(v, idx.get(i)) for i, v in enumerate(vals)]
            for a in attrs:
                if a not in ids: print('fix-r: unknown android attr', a); continue
                entries.append((ids[a], 'android_' + a))
            entries.sort(key=lambda e: e[0] & 0xffffffff)
            arr = ', '.join('0x%08x' % v for v, _ in entries)
            src = src[:m.start()] + m.group(1) + '\n            ' + arr + '\n        ' + m.group(3) + src[m.end():]
            src = re.sub(r'\s*public static (?:final )?int %s_[A-Za-z0-9_]+\s*=\s*\d+;' % re.escape(s), '', src)
            fin = 'final ' if 'public static final int[]' in m.group(1) else ''
            fields = ''.join('\n        public static %sint %s_%s = %d;' % (fin, s, n, i) for i, (v, n) in enumerate(entries) if n)
            pos = src.index(m.group(1)); end = src.index('};', pos) + 2
            src = src[:end] + fields + src[end:]
            count += 1
        open(p, 'w').write(src)
print('fix-r: patched %d styleable arrays' % count)
