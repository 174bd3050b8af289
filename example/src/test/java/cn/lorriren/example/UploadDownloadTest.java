package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.ifok.image.image4j.codec.ico.ICOEncoder;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;

import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "acloud.safe.upload.enabled=true",
        "acloud.safe.upload.allowed=TXT|PNG|JPG|GIF|BMP|ICO|PDF|DOC|DOCX|XML|JSON|YAML|YML|CSV|PROPERTIES|ZIP|TAR.GZ|7Z|MP3|MP4|CEB",
        "acloud.safe.upload.trust=YML",
        "acloud.safe.upload.customer[0].uri=/avatar/**",
        "acloud.safe.upload.customer[0].allowed=PNG|JPG",
        "acloud.safe.upload.clamav.enabled=true",
        "acloud.safe.upload.clamav.address=localhost:3310",
        "acloud.safe.response-header.errorglobal.errorpoint=true",
        "acloud.safe.download.enabled=true"})
class UploadDownloadTest extends HttpTestSupport {

    // Plain text reused as upload content, as archive entry data and as the fake for most types.
    private static final byte[] TEXT_BYTES = "just some text".getBytes(StandardCharsets.UTF_8);

    // Per-test folder for the 7z file and the ffmpeg output, which need a real path.
    @TempDir
    Path dir;

    private String send(String path, String name, byte[] content) throws Exception {
        return code(upload(path, name, content, new String[0], AJAX, "XMLHttpRequest"));
    }

    @Test
    void fileRules() throws Exception {
        assertThat(send("/upload", "shell.jsp", TEXT_BYTES)).isEqualTo("20100");
        assertThat(send("/upload", "a.txt", TEXT_BYTES)).isEqualTo("200");
        // A 2 MiB all-zero .txt is refused, although the same extension passes with text.
        assertThat(send("/upload", "big.txt", new byte[2 * 1024 * 1024])).isEqualTo("20100");
        assertThat(send("/avatar/upload", "doc.pdf", pdf())).isEqualTo("20100");
        assertThat(send("/upload", "doc.pdf", pdf())).isEqualTo("200");
        assertThat(send("/avatar/upload", "me.png", image("png"))).isEqualTo("200");
        // 信任的扩展名不检查内容，未信任的同类文件仍检查
        assertThat(send("/upload", "conf.yml", "@conf".getBytes(StandardCharsets.UTF_8))).isEqualTo("200");
        assertThat(send("/upload", "conf.yaml", "@conf".getBytes(StandardCharsets.UTF_8))).isEqualTo("20100");
    }

    @Test
    void contentMustMatchTheExtension() throws Exception {
        // LinkedHashMap keeps insertion order, so the per-type checks and their failure messages
        // come in a fixed order.
        Map<String, byte[]> real = new LinkedHashMap<>();
        for (String type : new String[] {"png", "jpg", "gif", "bmp"}) {
            real.put("a." + type, image(type));
        }
        ByteArrayOutputStream ico = new ByteArrayOutputStream();
        ICOEncoder.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), ico);
        real.put("a.ico", ico.toByteArray());
        real.put("a.pdf", pdf());
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument document = new XWPFDocument()) {
            document.createParagraph().createRun().setText("hello");
            document.write(docx);
        }
        real.put("a.docx", docx.toByteArray());
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        // The .doc here is an OLE2 container holding one WordDocument stream of 64 zero bytes.
        try (POIFSFileSystem ole2 = new POIFSFileSystem()) {
            ole2.createDocument(new java.io.ByteArrayInputStream(new byte[64]), "WordDocument");
            ole2.writeFilesystem(doc);
        }
        real.put("a.doc", doc.toByteArray());
        real.put("a.xml", "<a><b/></a>".getBytes(StandardCharsets.UTF_8));
        real.put("a.json", "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        real.put("a.yaml", "a: 1".getBytes(StandardCharsets.UTF_8));
        real.put("a.csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
        real.put("a.properties", "a=1".getBytes(StandardCharsets.UTF_8));
        real.put("a.zip", zip("a.txt"));
        real.put("a.tar.gz", tarGz());
        real.put("a.7z", sevenZ());
        // ffmpeg's lavfi input generates one second of a 440 Hz tone. The next line makes one
        // second of a 64x64 test pattern at 10 frames per second.
        real.put("a.mp3", ffmpeg("a.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=1"));
        real.put("a.mp4", ffmpeg("a.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10", "-pix_fmt", "yuv420p"));
        real.put("a.ceb", "Founder CEB document".getBytes(StandardCharsets.US_ASCII));

        // Lists the temp folder before the uploads, so files the checks leave behind can be found
        // afterwards.
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        List<Path> before;
        try (Stream<Path> files = Files.list(tmp)) {
            before = files.collect(Collectors.toList());
        }
        for (Map.Entry<String, byte[]> file : real.entrySet()) {
            assertThat(send("/upload", file.getKey(), file.getValue())).as("real " + file.getKey()).isEqualTo("200");
            String name = file.getKey();
            // The fakes differ per type. CSV gets an unclosed quote, properties a comment with no
            // entries, and YAML @conf, since @ cannot start a plain YAML value. Every other type
            // gets plain text.
            byte[] fake = name.endsWith(".csv") ? "\"open".getBytes(StandardCharsets.UTF_8)
                    : name.endsWith(".properties") ? "# no entries".getBytes(StandardCharsets.UTF_8)
                    : name.endsWith(".yaml") ? "@conf".getBytes(StandardCharsets.UTF_8) : TEXT_BYTES;
            assertThat(send("/upload", file.getKey(), fake)).as("fake " + file.getKey()).isEqualTo("20100");
        }
        // 图片、音视频检查用的临时副本在检查后即删除
        try (Stream<Path> files = Files.list(tmp)) {
            // Only files new since the snapshot are checked, so older files in the shared folder
            // do not fail the test.
            assertThat(files.filter(path -> !before.contains(path)).map(path -> path.getFileName().toString())).noneMatch(name -> name.matches(".+_\\d{13}.*"));
        }

        byte[] encrypted = zip("secret.txt");
        // 标记为加密：本地文件头和中央目录的通用标志位
        encrypted[6] |= 1;
        // Searches backwards from the start of the 22-byte end-of-central-directory record for the
        // central directory header signature. It then sets bit 0 of that header's flags at offset
        // 8; with one entry, the first hit is the only one.
        for (int i = encrypted.length - 22; i > 0; i--) {
            if (encrypted[i] == 0x50 && encrypted[i + 1] == 0x4b && encrypted[i + 2] == 1 && encrypted[i + 3] == 2) {
                encrypted[i + 8] |= 1;
                break;
            }
        }
        assertThat(send("/upload", "enc.zip", encrypted)).isEqualTo("20100");
        // An archive holding only directory entries, which carry no data, is refused.
        assertThat(send("/upload", "folders.zip", zip("dir/", "dir/sub/"))).isEqualTo("20100");
    }

    @Test
    void sevenZipNativeLibraryIsNotInTheSharedTempFolder() throws Exception {
        // The zip upload comes first so the library is loaded before the memory map is read; the
        // isNotEmpty below requires it.
        assertThat(send("/upload", "a.zip", zip("a.txt"))).isEqualTo("200");
        // 其他进程会改写java.io.tmpdir下固定名称目录中的库，本进程加载的库须在自己的目录中
        Path shared = Path.of(System.getProperty("java.io.tmpdir")).toRealPath();
        // Each /proc/self/maps line ends with the file path, from its first slash, plus (deleted)
        // once the file is removed. The library's grandparent folder must not be the temp folder,
        // so tmp/x/lib.so fails while tmp/x/y/lib.so passes.
        assertThat(Files.readAllLines(Path.of("/proc/self/maps"))).filteredOn(line -> line.contains("lib7-Zip-JBinding"))
                .isNotEmpty().noneMatch(line -> Path.of(line.substring(line.indexOf('/')).replace(" (deleted)", "")).getParent().getParent().equals(shared));
    }

    @Test
    void clamdFindsTheTestSignature() throws Exception {
        // src/test/resources/clamav/test.ndb, loaded by the clamd that .ci/run starts
        HttpResponse<String> infected = upload("/upload", "a.txt", "xx SAFETESTMARKER xx".getBytes(StandardCharsets.US_ASCII), new String[0], AJAX, "XMLHttpRequest");
        // The daemon matches the marker text and refuses the upload, and the body names the
        // signature; clean text afterwards still passes.
        assertThat(code(infected)).isEqualTo("20100");
        assertThat(infected.body()).contains("Safe.Test.Marker");
        assertThat(send("/upload", "a.txt", TEXT_BYTES)).isEqualTo("200");
    }

    @Test
    void pathTraversalDownloadsAreRejected() throws Exception {
        // Plain, %2f-encoded and %5c (backslash) traversal names all get 20200, while an ordinary
        // name returns the file.
        assertThat(code(get("/download?name=../../etc/passwd", AJAX, "XMLHttpRequest"))).isEqualTo("20200");
        assertThat(code(get("/download?name=..%2f..%2fetc%2fpasswd", AJAX, "XMLHttpRequest"))).isEqualTo("20200");
        assertThat(code(get("/download?name=..%5c..%5cwin.ini", AJAX, "XMLHttpRequest"))).isEqualTo("20200");
        assertThat(get("/download?name=report.pdf").body()).isEqualTo("content of report.pdf");
    }

    private static byte[] image(String type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), type, out);
        return out.toByteArray();
    }

    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(out);
        }
        return out.toByteArray();
    }

    // Names ending in / become directory entries with no data; the rest hold TEXT_BYTES.
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(TEXT_BYTES);
                }
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] tarGz() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            TarArchiveEntry entry = new TarArchiveEntry("a.txt");
            // The size goes in the tar header, so it is set before the entry is put.
            entry.setSize(TEXT_BYTES.length);
            tar.putArchiveEntry(entry);
            tar.write(TEXT_BYTES);
            tar.closeArchiveEntry();
        }
        return out.toByteArray();
    }

    private byte[] sevenZ() throws Exception {
        File file = dir.resolve("a.7z").toFile();
        // SevenZOutputFile writes to a file, so the archive is built in dir and read back; COPY
        // stores the data uncompressed.
        try (SevenZOutputFile sevenZ = new SevenZOutputFile(file)) {
            sevenZ.setContentCompression(SevenZMethod.COPY);
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("a.txt");
            sevenZ.putArchiveEntry(entry);
            sevenZ.write(TEXT_BYTES);
            sevenZ.closeArchiveEntry();
        }
        return Files.readAllBytes(file.toPath());
    }

    /** media made by the ffmpeg that ships with jave */
    private byte[] ffmpeg(String name, String... input) throws Exception {
        Path out = dir.resolve(name);
        java.util.List<String> command = new java.util.ArrayList<>();
        // Uses the ffmpeg binary that jave locates, then the caller's input arguments, then -y to
        // overwrite and the output path.
        command.add(new DefaultFFMPEGLocator().getExecutablePath());
        command.addAll(java.util.Arrays.asList(input));
        command.addAll(java.util.Arrays.asList("-y", out.toString()));
        // Output and errors go to a log file beside the result, so ffmpeg cannot block on a full
        // pipe; a non-zero exit fails the test.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(name + ".log").toFile()).start();
        assertThat(process.waitFor()).isZero();
        return Files.readAllBytes(out);
    }
}
