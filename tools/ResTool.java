import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Packages the resources with Debian's aapt while keeping every id of the hand-written
 * src/main/java/com/galdalio/clash/R.java.
 *
 * Usage: java tools/ResTool.java BASEDIR BUILDDIR FRAMEWORK_RES_APK
 *
 * 1. Unpacks the AARs that maven-dependency-plugin copied to BUILDDIR/aar-files (and aar-files-test)
 *    into BUILDDIR/aar(-test)/NAME, rewriting aapt2-only values syntax that aapt 1 refuses.
 * 2. Pins each R.java entry that the resources define with a public declaration. aapt 1 insists that
 *    type 0x01 is attr, while R.java has anim at 0x01 and attr at 0x04: the two are pinned swapped.
 * 3. Runs aapt, then swaps the type bytes 0x01 and 0x04 of package 0x7f back in resources.arsc, in every
 *    compiled XML and in the generated library R classes.
 * 4. Fails when an id of the packaged table differs from R.java.
 */
public class ResTool {
    static final String APP_PACKAGE = "com.galdalio.clash";
    static final int ATTR = 0x04, ANIM = 0x01;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), build = Paths.get(args[1]);
        String framework = args[2];
        Path out = build.resolve("aapt");
        List<Path> aars = unpack(build.resolve("aar-files"), build.resolve("aar"));
        unpack(build.resolve("aar-files-test"), build.resolve("aar-test"));

        // library resource folders: material, appcompat and constraintlayout first, as they override the rest
        List<String> first = List.of("material", "appcompat", "constraintlayout");
        aars.sort(Comparator.comparingInt((Path p) -> {
            String n = p.getFileName().toString();
            for (int i = 0; i < first.size(); i++) if (n.startsWith(first.get(i) + "-")) return i;
            return first.size();
        }).thenComparing(Path::toString));
        List<Path> libRes = new ArrayList<>();
        Set<String> extraPackages = new TreeSet<>();
        for (Path aar : aars) {
            if (Files.isDirectory(aar.resolve("res"))) libRes.add(aar.resolve("res"));
            Path rtxt = aar.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
                if (m.find()) extraPackages.add(m.group(1));
            }
        }

        deleteTree(out);
        Path appRes = out.resolve("res-app");
        copyTree(base.resolve("src/main/res"), appRes);
        Files.createDirectories(appRes.resolve("values"));

        List<Path> allRes = new ArrayList<>();
        allRes.add(appRes);
        allRes.addAll(libRes);
        Map<String, Set<String>> defined = new HashMap<>();
        Set<String> ids = new TreeSet<>();
        for (Path r : allRes) scanDefined(r, defined, ids);

        // @+id names, declared up front (aapt 1 refuses a forward @id before its @+id in one file)
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(appRes.resolve("values/zz_ids.xml"), idXml.append("</resources>\n"));
        defined.computeIfAbsent("id", k -> new HashSet<>()).addAll(ids);

        Map<String, Integer> rIds = readRJava(base.resolve("src/main/java/com/galdalio/clash/R.java"));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int pinned = 0;
        for (Map.Entry<String, Integer> e : rIds.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('/'));
            String field = e.getKey().substring(type.length() + 1);
            String name = resourceName(defined.getOrDefault(type, Set.of()), field);
            if (name == null) continue;
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, swap(e.getValue())));
            pinned++;
        }
        Files.writeString(appRes.resolve("values/zz_public.xml"), pub.append("</resources>\n"));

        Path gen = out.resolve("gen");
        Files.createDirectories(gen);
        Path assets = base.resolve("src/main/assets");
        Files.createDirectories(assets);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--non-constant-id", "--custom-package", APP_PACKAGE,
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        for (Path r : allRes) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-A", assets.toString(), "-I", framework, "-J", gen.toString(),
                "-F", out.resolve("resources-aapt.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed");

        remapApk(out.resolve("resources-aapt.ap_"), out.resolve("resources.ap_"));
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path f : s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList()))
                Files.writeString(f, swapText(Files.readString(f)));
        }
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Map<String, Integer> packaged = readRJava(appR);
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Integer> e : rIds.entrySet()) {
            Integer v = packaged.get(e.getKey());
            if (v != null && !v.equals(e.getValue()))
                wrong.add(String.format("%s: R.java 0x%08x, table 0x%08x", e.getKey(), e.getValue(), v));
        }
        if (!wrong.isEmpty()) fail("the packaged table disagrees with R.java:\n" + String.join("\n", wrong));
        Files.delete(appR);
        System.out.println("ResTool: " + pinned + " R.java ids pinned, " + libRes.size() + " library resource folders");
    }

    static void fail(String msg) {
        System.err.println("ResTool: " + msg);
        System.exit(1);
    }

    static int swap(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >> 16) & 0xff;
        if (t == ATTR) return (id & 0xff00ffff) | (ANIM << 16);
        if (t == ANIM) return (id & 0xff00ffff) | (ATTR << 16);
        return id;
    }

    static String swapText(String java) {
        Matcher m = Pattern.compile("0x7f0([14])([0-9a-fA-F]{4})").matcher(java);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
        return m.appendTail(sb).toString();
    }

    // ---- AARs ----

    static List<Path> unpack(Path from, Path to) throws IOException {
        List<Path> dirs = new ArrayList<>();
        if (!Files.isDirectory(from)) return dirs;
        try (Stream<Path> s = Files.list(from)) {
            for (Path aar : s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                String n = aar.getFileName().toString();
                Path dir = to.resolve(n.substring(0, n.length() - 4));
                dirs.add(dir);
                Path stamp = dir.resolve(".unpacked");
                if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) continue;
                deleteTree(dir);
                try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                        if (e.isDirectory()) continue;
                        Path f = dir.resolve(e.getName()).normalize();
                        if (!f.startsWith(dir)) continue;
                        Files.createDirectories(f.getParent());
                        Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                fixValues(dir.resolve("res"));
                Files.createDirectories(dir);
                Files.writeString(stamp, "");
            }
        }
        return dirs;
    }

    /** aapt2-style values that aapt 1 refuses, rewritten with the same meaning. */
    static void fixValues(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        Pattern androidAttr = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]*\"[^>]*>");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))
                    .collect(Collectors.toList())) {
                String x = Files.readString(f), y = x.replaceAll("<id name=", "<item type=\"id\" name=");
                Matcher m = androidAttr.matcher(y);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                y = m.appendTail(sb).toString();
                if (!y.equals(x)) Files.writeString(f, y);
            }
        }
    }

    // ---- what the resource folders define ----

    static final Pattern VALUE_TAG = Pattern.compile("<(string|color|dimen|style|attr|integer|bool|item|array|string-array|integer-array|plurals|fraction|drawable|declare-styleable)\\b([^>]*)>");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    static void scanDefined(Path res, Map<String, Set<String>> defined, Set<String> ids) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String dir = f.getParent().getFileName().toString();
                String type = dir.contains("-") ? dir.substring(0, dir.indexOf('-')) : dir;
                String file = f.getFileName().toString();
                if (file.startsWith(".")) continue;
                if (type.equals("values")) {
                    if (!file.endsWith(".xml")) continue;
                    Matcher m = VALUE_TAG.matcher(Files.readString(f));
                    while (m.find()) {
                        Matcher n = NAME.matcher(m.group(2));
                        if (!n.find() || m.group(1).equals("declare-styleable")) continue;
                        String t = m.group(1);
                        if (t.equals("item")) {
                            Matcher ty = TYPE.matcher(m.group(2));
                            if (!ty.find()) continue;
                            t = ty.group(1);
                        } else if (t.endsWith("-array")) t = "array";
                        if (t.equals("attr") && n.group(1).startsWith("android:")) continue;
                        defined.computeIfAbsent(t, k -> new HashSet<>()).add(n.group(1));
                    }
                } else {
                    String name = file.endsWith(".9.png") ? file.substring(0, file.length() - 6)
                            : file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
                    defined.computeIfAbsent(type, k -> new HashSet<>()).add(name);
                    if (file.endsWith(".xml")) {
                        Matcher m = NEW_ID.matcher(Files.readString(f));
                        while (m.find()) ids.add(m.group(1));
                    }
                }
            }
        }
    }

    static String resourceName(Set<String> names, String field) {
        if (names.contains(field)) return field;
        for (String n : names) if (n.replace('.', '_').replace('-', '_').equals(field)) return n;
        return null;
    }

    /** type/field -> id of every plain int field of an R.java (hex or decimal). */
    static Map<String, Integer> readRJava(Path f) throws IOException {
        Map<String, Integer> ids = new LinkedHashMap<>();
        Pattern cls = Pattern.compile("class (\\w+)\\s*\\{"), field = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
        String type = null;
        for (String line : Files.readAllLines(f)) {
            Matcher c = cls.matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher m = field.matcher(line);
            if (type != null && !type.equals("styleable") && m.find()) {
                String v = m.group(2);
                ids.put(type + "/" + m.group(1), v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : (int) Long.parseLong(v));
            }
        }
        return ids;
    }

    // ---- swapping the type bytes in the packaged table and the compiled XMLs ----

    static void remapApk(Path in, Path out) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream o = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                byte[] b = z.readAllBytes();
                ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) remapTable(buf);
                else if (b.length > 8 && buf.getShort(0) == 0x0003 && buf.getShort(2) == 8) remapXml(buf);
                ZipEntry n = new ZipEntry(e.getName());
                if (e.getName().equals("resources.arsc") || e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(b.length);
                    n.setCompressedSize(b.length);
                    n.setCrc(crc.getValue());
                }
                o.putNextEntry(n);
                o.write(b);
                o.closeEntry();
            }
        }
    }

    static void swapAt(ByteBuffer b, int pos) {
        b.putInt(pos, swap(b.getInt(pos)));
    }

    /** A Res_value at pos: size(2) res0(1) dataType(1) data(4). */
    static void remapValue(ByteBuffer b, int pos) {
        int type = b.get(pos + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) swapAt(b, pos + 4);
    }

    static void remapTable(ByteBuffer b) {
        int end = b.getInt(4);
        for (int pos = b.getShort(2) & 0xffff; pos < end; pos += b.getInt(pos + 4))
            if ((b.getShort(pos) & 0xffff) == 0x0200) remapPackage(b, pos);
    }

    static void remapPackage(ByteBuffer b, int pkg) {
        if (b.getInt(pkg + 8) != 0x7f) return;
        int end = pkg + b.getInt(pkg + 4);
        int typeStrings = pkg + b.getInt(pkg + 268);
        // the type names are indexed by id - 1: swap the offsets of "attr" and "anim"
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int a = b.getInt(offsets + 4 * (ATTR - 1)), n = b.getInt(offsets + 4 * (ANIM - 1));
        b.putInt(offsets + 4 * (ATTR - 1), n);
        b.putInt(offsets + 4 * (ANIM - 1), a);
        for (int pos = pkg + (b.getShort(pkg + 2) & 0xffff); pos < end; pos += b.getInt(pos + 4)) {
            int chunk = b.getShort(pos) & 0xffff;
            if (chunk == 0x0202 || chunk == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                if (id == ATTR) b.put(pos + 8, (byte) ANIM);
                else if (id == ANIM) b.put(pos + 8, (byte) ATTR);
            }
            if (chunk != 0x0201) continue;
            int header = b.getShort(pos + 2) & 0xffff, count = b.getInt(pos + 12), entries = pos + b.getInt(pos + 16);
            for (int i = 0; i < count; i++) {
                int off = b.getInt(pos + header + 4 * i);
                if (off == -1) continue;
                int e = entries + off, size = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
                if ((flags & 0x0001) == 0) {
                    remapValue(b, e + size);
                    continue;
                }
                swapAt(b, e + 8); // parent
                int maps = b.getInt(e + 12);
                for (int j = 0, m = e + size; j < maps; j++, m += 12) {
                    swapAt(b, m); // attribute name
                    remapValue(b, m + 4);
                }
            }
        }
    }

    static void remapXml(ByteBuffer b) {
        int end = b.getInt(4);
        for (int pos = 8; pos < end; pos += b.getInt(pos + 4)) {
            int chunk = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff;
            if (chunk == 0x0180) {
                for (int i = pos + header; i < pos + b.getInt(pos + 4); i += 4) swapAt(b, i);
            } else if (chunk == 0x0102) {
                int ext = pos + header;
                int start = b.getShort(ext + 8) & 0xffff, size = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) remapValue(b, ext + start + i * size + 12);
            } else if (chunk == 0x0104) {
                remapValue(b, pos + header + 4);
            }
        }
    }

    // ---- files ----

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
