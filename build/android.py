#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for.

unpack TARGET: unzips each AAR of TARGET/aar-files: classes.jar and libs/*.jar into TARGET/classes,
  res/ and R.txt into TARGET/aar/<name>/, with the fixes Debian's aapt (v1) needs.
resources APP_DIR LIBS_TARGET: runs aapt on APP_DIR/../src/main (manifest and res) and the AARs'
  res; writes R.java (package com.melvinia.beacon.ui), each library's R class with the app's ids,
  the resource apk and Robolectric's test_config.properties.
"""
import glob, io, os, re, subprocess, sys, zipfile

R_PACKAGE = "com.melvinia.beacon.ui"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(target):
    classes = os.path.join(target, "classes")
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(target, "aar", name)
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        for member in jar.namelist():
                            if not member.startswith("META-INF/") or member.endswith(".kotlin_module"):
                                jar.extract(member, classes)
                elif entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                    z.extract(entry, out)
        res = os.path.join(out, "res")
        if os.path.isdir(res):
            fix_res(res)


def fix_res(res):
    """aapt v1 rejects <id name=.../>, format= on android: attrs in a declare-styleable, and forward
    @id/ references in layouts; rewrite the first two and declare the ids of the third."""
    referenced, declared = set(), set()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        fixed = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", fixed)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        referenced.update(re.findall(r'"@id/([\w.]+)"', fixed))
        declared.update(re.findall(r'<item type="id" name="([\w.]+)"', fixed))
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)
    missing = sorted(referenced - declared)
    if missing:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "aapt_forward_ids.xml"), "w") as f:
            f.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % i for i in missing))


def read_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            symbols[(rtype, name)] = (kind, value)
    return symbols


def write_r(gen, package, symbols, app):
    by_type = {}
    for (rtype, name) in symbols:
        if (rtype, name) in app:
            by_type.setdefault(rtype, []).append(name)
    lines = ["package %s;" % package, "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name in sorted(by_type[rtype]):
            kind, value = app[(rtype, name)]
            if kind == "int[]":
                lines.append("    public static final int[] %s = %s;" % (name, value))
            else:
                lines.append("    public static final int %s = %s;" % (name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def resources(app_dir, libs_target):
    main = os.path.join(app_dir, "..", "src", "main")
    target = os.path.join(app_dir, "target")
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    libs = sorted(glob.glob(os.path.join(libs_target, "aar", "*")))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--custom-package", R_PACKAGE,
           "-M", os.path.join(main, "AndroidManifest.xml"), "-S", os.path.join(main, "res")]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            cmd += ["-S", os.path.join(lib, "res")]
    apk = os.path.join(target, "resources.ap_")
    cmd += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", target, "-F", apk]
    subprocess.run(cmd, check=True)
    app = read_symbols(os.path.join(target, "R.txt"))
    for lib in libs:
        rtxt, manifest = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not (os.path.isfile(rtxt) and os.path.isfile(manifest)):
            continue
        with open(manifest, encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package != R_PACKAGE and os.path.getsize(rtxt):
            write_r(gen, package, read_symbols(rtxt), app)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath(apk), os.path.abspath(os.path.join(main, "AndroidManifest.xml")), R_PACKAGE))


if __name__ == "__main__":
    if sys.argv[1] == "unpack":
        unpack(sys.argv[2])
    else:
        resources(sys.argv[2], sys.argv[3])
