#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts each AAR library's classes on the class path
and makes R with Debian's aapt from src/main/res and the libraries' res folders."""
import glob, os, re, shutil, subprocess, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
T = 'target'
UNPACKED, GEN, CLASSES = T + '/aar-x', T + '/generated-sources/r', T + '/classes'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LSTAR = '0x01010647'  # android.R.attr.lStar in android-all 35; the framework-res that aapt reads lacks it

for d in (UNPACKED, GEN):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(CLASSES, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.startswith('META-INF/') and not name.endswith('/'):
                jar.extract(name, CLASSES)


res_dirs, packages = [], []
for aar in sorted(glob.glob(T + '/aars/*.aar')):
    out = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [out + '/classes.jar'] + glob.glob(out + '/libs/*.jar'):
        if os.path.exists(jar):
            unpack_jar(jar)
    res = out + '/res'
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    for xml in glob.glob(res + '/**/*.xml', recursive=True):
        text = open(xml, encoding='utf-8').read()
        # aapt v1 refuses the <id name="x"/> shorthand and the android:lStar attribute.
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
        new = re.sub(r'\s+android:lStar="[^"]*"', '', new)
        if new != text:
            open(xml, 'w', encoding='utf-8').write(new)
    res_dirs += ['-S', res]
    manifest = open(out + '/AndroidManifest.xml', encoding='utf-8').read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

os.makedirs(GEN, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res'] + res_dirs + ['-I', FRAMEWORK, '-J', GEN, '-F', T + '/resources.ap_']
if packages:
    command += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(command, check=True)

# Gives androidx.core's R its android:lStar back: ColorStateList code reads that styleable index.
for r_java in glob.glob(GEN + '/**/R.java', recursive=True):
    text = open(r_java, encoding='utf-8').read()
    m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        continue
    ids = [v.strip() for v in m.group(1).split(',') if v.strip()]
    at = sum(1 for v in ids if int(v, 16) < int(LSTAR, 16))
    ids.insert(at, LSTAR)
    text = text.replace(m.group(0), 'public static final int[] ColorStateListItem = {' + ', '.join(ids) + '};')

    def shift(f):
        index = int(f.group(2))
        return f.group(1) + str(index + 1 if index >= at else index) + ';'
    text = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);', shift, text)
    text = text.replace('public static final int ColorStateListItem_android_alpha',
                        'public static final int ColorStateListItem_android_lStar = %d;\n        '
                        'public static final int ColorStateListItem_android_alpha' % at, 1)
    open(r_java, 'w', encoding='utf-8').write(text)
