/*
 * Drives OMSAWSUpdateUtility end to end: each test gets a fresh install and two fresh ports from
 * layOutInstall, usually starts the old Tomcat through service, then runs the utility in a child
 * JVM via update and run, feeding its prompt answer on stdin. Results are judged from the combined
 * console output, from HTTP replies on the web port, from the ini file and from XPath queries on
 * the updated configuration. The update tests call startTomcat before update. stopTomcat shuts
 * down whatever server still answers and clears /root/utility-temp so the next test starts from
 * the same state.
 */
package tools.wsupdate.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the utility as its users do, in a child java process, on a Server Administrator install laid out in a
 * temp folder around a real Apache Tomcat 9.0.80, with stubs/service standing in for the connection service.
 * The Tomcat archives are brought to target/tomcat by the build.
 */
public class OMSAWSUpdateUtilityTest {

    /**
     * Absolute, so the archive paths handed to the child process as arguments are absolute too.
     */
    private static final File ARCHIVES = new File("target/tomcat").getAbsoluteFile();
    private static final File NEW_ZIP = new File(ARCHIVES, "tomcat-9.0.85.zip");
    /**
     * Matched as a substring of the child's merged stdout and stderr, not as a whole line.
     */
    private static final String SUCCESS = "Successfully updated the Apache Tomcat web server.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These fields are reassigned by layOutInstall before every test, and the helpers below read
     * them.
     */
    private File install;
    private File openmanage;
    private File tomcat;
    private File iniDir;
    private int shutdownPort;
    private int webPort;

    @Before
    public void layOutInstall() throws Exception {
        // The install root is the rule's temp folder, which is removed after each test.
        install = folder.getRoot();
        openmanage = new File(install, "lib64/openmanage");
        tomcat = new File(openmanage, "apache-tomcat");
        iniDir = new File(install, "etc/openmanage/oma/ini");
        new File(install, "var/log/openmanage").mkdirs();
        iniDir.mkdirs();
        // Starts at 9.0.80 to match the unpacked Tomcat; tests expect 9.0.85 after success and
        // this exact text after a refusal or rollback.
        write(new File(iniDir, "omprv32.ini"), "[Product]\nWebserverVersion=9.0.80\n");
        unzip(new File(ARCHIVES, "tomcat-9.0.80.zip"), openmanage);
        // The archive unpacks to apache-tomcat-9.0.80; renaming it gives apache-tomcat, the only
        // directory name the assertions accept in openmanage.
        assertTrue(new File(openmanage, "apache-tomcat-9.0.80").renameTo(tomcat));
        // Ephemeral ports chosen per test so the server.xml below does not clash with other
        // listeners.
        shutdownPort = freePort();
        webPort = freePort();
        // Custom attributes (shutdown port, bound address, maxThreads, protocol, the /omsa
        // context) that updatesFromZip checks survive the update; the file has no Listener, yet
        // the updated one must hold the AprLifecycleListener only as a comment.
        write(new File(tomcat, "conf/server.xml"), "<Server port=\"" + shutdownPort + "\" shutdown=\"SHUTDOWN\">\n"
                + "  <Service name=\"Catalina\">\n"
                + "    <Connector port=\"" + webPort + "\" address=\"127.0.0.1\" maxThreads=\"42\""
                + " protocol=\"org.apache.coyote.http11.Http11NioProtocol\"/>\n"
                + "    <Engine name=\"Catalina\" defaultHost=\"localhost\">\n"
                + "      <Host name=\"localhost\" appBase=\"webapps\">\n"
                + "        <Context path=\"/omsa\" docBase=\"omsa\"/>\n"
                + "      </Host>\n    </Engine>\n  </Service>\n</Server>\n");
        // This JarScanner setting and the keystore below are checked to be kept unchanged by the
        // update.
        write(new File(tomcat, "conf/context.xml"), "<Context>\n  <JarScanner scanClassPath=\"false\"/>\n</Context>\n");
        write(new File(tomcat, "conf/keystore.db"), "old keystore");
        // A one-file webapp whose index is expected at /omsa/ after the update.
        new File(tomcat, "webapps/omsa").mkdir();
        write(new File(tomcat, "webapps/omsa/index.html"), "Server Administrator");
        // Clears a leftover from earlier runs so the check that the utility removes it starts from
        // nothing.
        deleteTemp();
    }

    @After
    public void stopTomcat() throws Exception {
        // Stops only a server whose web port still accepts connections, whether it is the old,
        // updated or rolled-back one.
        if (answers()) {
            service("stop");
        }
        deleteTemp();
    }

    @Test
    public void updatesFromZip() throws Exception {
        startTomcat();
        String output = update("Y", NEW_ZIP);
        assertTrue(output, output.contains(SUCCESS));
        assertTrue(get("/nothing-here").contains("Apache Tomcat/9.0.85"));
        assertEquals("Server Administrator", get("/omsa/"));
        assertEquals("[Product]\nWebserverVersion=9.0.85\n", read(new File(iniDir, "omprv32.ini")));
        // Success must leave neither the backup directory nor the utility's temp directory behind.
        assertFalse(new File(openmanage, "apache-tomcat.bak").exists());
        assertFalse(new File("/root/utility-temp").exists());

        File serverXml = new File(tomcat, "conf/server.xml");
        assertEquals(String.valueOf(shutdownPort), xpath(serverXml, "/Server/@port"));
        assertEquals("1", xpath(serverXml, "count(//Connector[@port='" + webPort + "'][@address='127.0.0.1']"
                + "[@maxThreads='42'][@protocol='org.apache.coyote.http11.Http11NioProtocol'])"));
        assertEquals("1", xpath(serverXml, "count(//Host/Context[@path='/omsa'][@docBase='omsa'])"));
        assertEquals("0", xpath(serverXml, "count(//Listener[contains(@className, 'AprLifecycleListener')])"));
        // The comment node must itself begin with "<Listener", i.e. a commented-out element rather
        // than prose mentioning the class.
        assertEquals("1", xpath(serverXml, "count(//comment()[contains(., 'AprLifecycleListener')][starts-with(., '<Listener')])"));
        assertEquals("1", xpath(new File(tomcat, "conf/context.xml"), "count(/Context/JarScanner[@scanClassPath='false'])"));
        assertEquals("old keystore", read(new File(tomcat, "conf/keystore.db")));
    }

    @Test
    public void updatesFromTarGzWithOmprv64Ini() throws Exception {
        // Same update, but the ini exists only under the 64-bit name, and the version must be
        // rewritten there.
        assertTrue(new File(iniDir, "omprv32.ini").renameTo(new File(iniDir, "omprv64.ini")));
        startTomcat();
        String output = update("Y", new File(ARCHIVES, "tomcat-9.0.85.tar.gz"));
        assertTrue(output, output.contains(SUCCESS));
        assertTrue(get("/nothing-here").contains("Apache Tomcat/9.0.85"));
        assertEquals("[Product]\nWebserverVersion=9.0.85\n", read(new File(iniDir, "omprv64.ini")));
    }

    @Test
    public void rollsBackWhenTheNewTomcatDoesNotStart() throws Exception {
        // a Tomcat 9.0.85 with no bin/ nor libraries beyond catalina.jar: it passes the version check, never starts
        File broken = folder.newFile("broken-9.0.85.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(NEW_ZIP));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                // Strips the top-level folder, e.g. "apache-tomcat-9.0.85/lib/catalina.jar"
                // becomes "lib/catalina.jar"; an empty result is that folder's own entry.
                String name = entry.getName().substring(entry.getName().indexOf('/') + 1);
                if (name.isEmpty() || name.startsWith("conf/") || name.equals("lib/") || name.equals("lib/catalina.jar")
                        || name.equals("webapps/")) {
                    // Entries keep their full original name, so the copy still unpacks under the
                    // same top-level folder.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    // Copies only the current entry, since ZipInputStream reports end of stream at
                    // each entry's end.
                    copy(in, out);
                }
            }
        }
        startTomcat();
        String output = update("Y", broken);
        assertTrue(output, output.contains("Resetting the original configuration"));
        assertTrue(output, output.contains("successfully reset to the original configuration"));
        // The 9.0.80 error page shows the old server is running again after the rollback.
        assertTrue(get("/nothing-here").contains("Apache Tomcat/9.0.80"));
        assertEquals("[Product]\nWebserverVersion=9.0.80\n", read(new File(iniDir, "omprv32.ini")));
    }

    @Test
    public void rollsBackWhenTheIniHasNoWebserverVersion() throws Exception {
        // An ini without the WebserverVersion key; the update must not report success and must
        // restore the old server.
        write(new File(iniDir, "omprv32.ini"), "[Product]\n");
        startTomcat();
        String output = update("Y", NEW_ZIP);
        assertFalse(output, output.contains(SUCCESS));
        assertTrue(output, output.contains("Resetting the original configuration"));
        assertTrue(get("/nothing-here").contains("Apache Tomcat/9.0.80"));
        // No backup or extracted directory may remain beside apache-tomcat after the rollback.
        assertEquals("apache-tomcat", String.join(",", openmanage.list()));
    }

    @Test
    public void refusesAndLeavesTheInstallAsItWas() throws Exception {
        // No arguments and no stdin answer; the utility must print its usage line.
        assertRefused(run(null, javaCommand()), "Usage:  ./omwsupdate.sh  [Installation path of Server Administrator]");
        assertRefused(run("Y", javaCommand(new File(install, "missing").getPath(), NEW_ZIP.getPath())),
                "The installation path of Server Administrator is invalid.");
        assertRefused(update("Y", new File(ARCHIVES, "missing.zip")), "The input Apache Tomcat file does not exist.");
        // Answering N at the confirmation prompt must stop before anything is changed.
        assertRefused(update("N", NEW_ZIP), "The Apache Tomcat web server update process is ended.");

        File backup = new File(openmanage, "apache-tomcat.bak");
        backup.mkdir();
        String output = update("Y", NEW_ZIP);
        // Deleted before assertRefused, which requires openmanage to list exactly apache-tomcat.
        assertTrue(backup.delete());
        assertRefused(output, "because apache-tomcat.bak file already exists");

        // An empty .tar file, refused by extension.
        assertRefused(update("Y", folder.newFile("tomcat-9.0.85.tar")), "archive file format of Apache Tomcat is  not supported");
        // The archive of the already installed version is refused as incompatible.
        assertRefused(update("Y", new File(ARCHIVES, "tomcat-9.0.80.zip")), "the version of Apache Tomcat is incompatible");
    }

    private void assertRefused(String output, String message) throws IOException {
        assertTrue(output, output.contains(message));
        // Absence of this line shows the refusal came before the utility began stopping the
        // server.
        assertFalse(output, output.contains("Stopping the web server"));
        assertEquals("apache-tomcat", String.join(",", openmanage.list()));
        assertEquals("[Product]\nWebserverVersion=9.0.80\n", read(new File(iniDir, "omprv32.ini")));
    }

    private void startTomcat() throws Exception {
        service("start");
        // Requesting a path that does not exist returns Tomcat's error page, whose text carries
        // the running version.
        assertTrue(get("/nothing-here").contains("Apache Tomcat/9.0.80"));
    }

    /** Starts or stops the installed Tomcat through stubs/service, and waits until its web port says so. */
    private void service(String action) throws Exception {
        run(null, new File("stubs/service").getAbsolutePath(), "dsm_om_connsvc", action);
        // Polls once a second, up to 60 times, until the port state matches the action: for
        // "start" it waits while nothing answers, for "stop" while something still does; after
        // that it returns without failing.
        for (int i = 0; i < 60 && answers() != action.equals("start"); i++) {
            Thread.sleep(1000);
        }
    }

    private String update(String answer, File archive) throws Exception {
        return run(answer, javaCommand(install.getPath(), archive.getPath()));
    }

    private static String[] javaCommand(String... args) {
        // Layout is java, -cp, classpath, main class, then args, so two args give an array of six.
        String[] command = new String[4 + args.length];
        // Reuses the JVM and class path running the tests, so the child sees the same compiled
        // utility.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = OMSAWSUpdateUtility.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return command;
    }

    /** Runs a command with stubs/ first on PATH and CATALINA_HOME set, as the README's start does; returns its output. */
    private String run(String answer, String... command) throws Exception {
        // Merging stderr into stdout lets the assertions see error messages in the single output
        // string.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("CATALINA_HOME", tomcat.getPath());
        Process process = builder.start();
        // Closing stdin after the optional answer makes any further prompt read see end of input
        // instead of waiting.
        try (OutputStream in = process.getOutputStream()) {
            if (answer != null) {
                in.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // All output is drained before waitFor, so the child cannot block on a full pipe.
        copy(process.getInputStream(), output);
        process.waitFor();
        return output.toString("UTF-8");
    }

    private boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", webPort)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + path).openConnection();
        // For status 400 and above getInputStream throws, so the error body is read instead, which
        // is where the version text is.
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(body, output);
        return output.toString("UTF-8");
    }

    private static String xpath(File xml, String expression) throws Exception {
        // Evaluated as a string, so a count() of one comes back as "1", which the assertions
        // compare against.
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed on return so Tomcat can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void unzip(File zip, File target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created here too, since a file entry may come without a
                    // preceding directory entry.
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath());
                }
            }
        }
    }

    private static void deleteTemp() {
        // Uses the utility's own recursive delete on the fixed temp path that the utility uses.
        OMSAWSUpdateUtility.deleteDirectory(new File("/root/utility-temp"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1.
        for (int read; (read = in.read(buffer)) != -1;) {
            out.write(buffer, 0, read);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
