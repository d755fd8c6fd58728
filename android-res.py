#!/usr/bin/env python3
"""Build step for the Android parts that Maven does not know: unpacks the AARs copied to target/aar,
puts their classes on the class path, and builds R.java and target/resources.ap_ with Debian's aapt."""
import glob, os, re, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
classes, gen, out = f"{T}/classes", f"{T}/generated-sources/r", f"{T}/aarx"
for d in (classes, gen, out, f"{T}/test-classes/com/android/tools"):
    os.makedirs(d, exist_ok=True)

res_dirs, packages = [], []
for aar in sorted(glob.glob(f"{T}/aar/*.aar")):
    d = os.path.join(out, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n in ("classes.jar", "AndroidManifest.xml") or n.startswith(("res/", "libs/"))]
        z.extractall(d, names)
    for jar in [f"{d}/classes.jar"] + glob.glob(f"{d}/libs/*.jar"):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                j.extractall(classes, [n for n in j.namelist() if n != "META-INF/MANIFEST.MF"])
    files = [f for f in glob.glob(f"{d}/res/**/*.xml", recursive=True)]
    if not glob.glob(f"{d}/res/*/*"):
        continue
    for f in files:
        s = open(f, encoding="utf-8").read()
        # aapt reads <item type="id"/> only, and knows no attribute newer than its framework (API 29)
        t = s.replace("<id name=", '<item type="id" name=')
        t = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", t)
        t = re.sub(r'\s+android:lStar="[^"]*"', "", t)
        if t != s:
            open(f, "w", encoding="utf-8").write(t)
    res_dirs += ["-S", f"{d}/res"]
    packages.append(re.search(r'package="([^"]+)"', open(f"{d}/AndroidManifest.xml", encoding="utf-8").read()).group(1))

# aapt accepts only ASCII class names in the manifest: it gets placeholders of the same length,
# which are then written back in the compiled manifest (its string pool is UTF-16).
manifest = open("src/main/AndroidManifest.xml", encoding="utf-8").read()
names = sorted({n for n in re.findall(r'android:name="([^"]+)"', manifest) if not n.isascii()})
swap = {n: ("." if n.startswith(".") else "") + "Q" + str(i).zfill(len(n) - 2 - (not n.startswith("."))) for i, n in enumerate(names)}
for n, p in swap.items():
    manifest = manifest.replace(f'android:name="{n}"', f'android:name="{p}"')
os.makedirs(f"{T}/aapt", exist_ok=True)
open(f"{T}/aapt/AndroidManifest.xml", "w", encoding="utf-8").write(manifest)

apk = f"{T}/resources.ap_"
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", f"{T}/aapt/AndroidManifest.xml",
                "-S", "src/main/res", *res_dirs, "-I", FRAMEWORK, "-J", gen,
                "--extra-packages", ":".join(packages), "-F", apk], check=True)

with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(apk, "w") as z:
    for info, data in entries:
        if info.filename == "AndroidManifest.xml":
            for n, p in swap.items():
                # the pool's strings end in a UTF-16 NUL: matching it keeps one placeholder
                # from being found inside a longer one
                old, new = p.encode("utf-16-le") + b"\0\0", n.encode("utf-16-le") + b"\0\0"
                assert len(n) == len(p) and old in data, n
                data = data.replace(old, new)
        z.writestr(info, data)

root = os.getcwd()
open(f"{T}/test-classes/com/android/tools/test_config.properties", "w").write(
    f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
    f"android_resource_apk={root}/{apk}\n"
    "android_custom_package=ru.jalsanix.app\n")
