package tools.wsupdate.src;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * OMSAWSUpdateUtility can be used to update the Apache Tomcat web server of Server Administrator(OMSA).
 * Input arguments: OMSA installtion path, Apache Tomcat updated file(must be one of these formats-zip, tar.gz) 
 * It can rollback to the original configuration in few failure scenarios. 
 */


public class OMSAWSUpdateUtility {

    public static Logger logger;
    private static boolean loggingEnabled;
    private static String logFilePath;
    private static String newTomcatDir;
    private static String omsaHome;
    private static String backupDir;
    private static String tempDir;
    private static String iniFilePath;
    private static int serverPort;
    private static String bindAddress;
    /**
     * These initializers run when the class loads, before main checks its arguments.
     */
    private static double javaVersion = getJavaVersion();
    private static String osName = System.getProperty("os.name").toLowerCase();
    private static String newVersion;
    // Adding constant properties for disabling XXE vulnerability Start
    private final String externalDtdProperty = "http://javax.xml.XMLConstants/property/accessExternalDTD";
    private final String externalStylesheetProperty = "http://javax.xml.XMLConstants/property/accessExternalStylesheet";
    // Adding constant properties for disabling XXE vulnerability End

    /**
     * Constructor loads logging and other initial properties
     */
    private OMSAWSUpdateUtility() {
        FileHandler fh = null;

        // The constructor reads omsaHome, so main must set it before creating the instance. On
        // Windows omsaHome is left unchanged.
        if (osName.startsWith("windows")) {
            logFilePath = omsaHome + File.separator + "oma" + File.separator + "log"
                    + File.separator + "WSUpdateUtility.log";
            // tempDir is a fixed path outside the install, and deleteBackup removes it entirely.
            tempDir = "c:" + File.separator + "utility-temp";
            iniFilePath = omsaHome + File.separator + "oma" + File.separator + "ini"
                    + File.separator + "omprv32.ini";

        } else { // the installation can be either in the lib64 or the lib folder

            logFilePath = omsaHome + File.separator + "var" + File.separator + "log"
                    + File.separator + "openmanage" + File.separator + "WSUpdateUtility.log";
            tempDir = File.separator + "root" + File.separator + "utility-temp";
            iniFilePath = omsaHome + File.separator + "etc" + File.separator + "openmanage" + File.separator
                    + "oma" + File.separator + "ini" + File.separator + "omprv32.ini";

            // omsaHome is rewritten only after logFilePath and iniFilePath are built from the raw
            // install path. Those two stay under the install root, while backupDir and every later
            // path land under lib64/openmanage or lib/openmanage. Keep this order.
            if (new File(omsaHome + File.separator + "lib64").exists()) {
                omsaHome = omsaHome + File.separator + "lib64"
                        + File.separator + "openmanage";
            } else {
                omsaHome = omsaHome + File.separator + "lib"
                        + File.separator + "openmanage";
            }
        }

        backupDir = omsaHome + File.separator + "apache-tomcat.bak";
        
        // Falls back to omprv64.ini in the same ini folder when omprv32.ini is absent. The
        // fallback file's existence is not checked here.
        if (!new File(iniFilePath).exists()) { // Changing to omprv64 if omprv32
                                               // not available

            if (osName.startsWith("windows")) {

                iniFilePath = omsaHome + File.separator + "oma" + File.separator
                        + "ini" + File.separator + "omprv64.ini";
            } else {
                iniFilePath = new File(iniFilePath).getParent() + File.separator + "omprv64.ini";

            }
        }
        try {
            fh = new FileHandler(logFilePath);
            fh.setFormatter(new SimpleFormatter());
            logger = Logger.getLogger("DellUpdateUtility");
            logger.setUseParentHandlers(false);
            logger.addHandler(fh);
            loggingEnabled = true;

        } catch (IOException e) {
            // If the log file cannot be created, loggingEnabled stays false and every logInfo call
            // does nothing while the update carries on.
            System.out.println("Error occurred while creating the log file. " + e.toString());
        }

    }

    /**
     * This is the main entry point of the utility. It takes two inputs, namely the sysmgt location and the path of 
     * file downloaded for the update. It validates the installation location, version and update compatibilities.
     * Version(newVersion) is got from a web server's catalina.jar file. New version is validated with the previous version
     * information. If update is possible, it does the update. Otherwise, it cleans up the downloaded file.If both old and new
     * versions are same, it stops the update.
     * 
     * @param args
     *            input arguments are sysmgt path and path of the file to be copied
     */
    public static void main(String[] args) {

        try {
            // Both arguments are required; any after the second are ignored.
            if (args.length > 1 && null != args[0] && null != args[1]) {

            	omsaHome = args[0];
            	if (!fileExists(omsaHome)) {
            		System.out.println("The installation path of Server Administrator is invalid. Retry with a valid path.");
            		System.exit(0);
            	}
            	newTomcatDir = args[1];
            	if(!fileExists(newTomcatDir)) {
            		System.out.println("The input Apache Tomcat file does not exist. Retry with a valid file name.");
            		System.exit(0);
            	}
            	if(javaVersion < 1.7) {
            		System.out.println("The minimum version of java, required for the execution of Apache Tomcat web server update process is Java 7 or later");
            		System.exit(0);
            	}
            	
            	System.out.println("All the active Server Administrator GUI user sessions will be terminated.  Proceed (Y/N) ?");
                Scanner scan = new Scanner(System.in);
                // Only an explicit answer other than y stops the run. When standard input has no
                // token at all, the update proceeds.
                if (scan.hasNext() && !scan.next().equalsIgnoreCase("y")) {                	  	
                	System.out.println("The Apache Tomcat web server update process is ended.");
                	System.exit(0);
                }
                scan.close();
                // Messages logged before this line are dropped, because loggingEnabled is set only
                // by the constructor.
                OMSAWSUpdateUtility updateUtility = new OMSAWSUpdateUtility();

                logInfo("Arguments: Omsa Installation home: " + omsaHome + ". Downloaded Apache Tomcat File: "
                        + newTomcatDir);
                // Order matters here. The checks run before anything is written. uncompress sets
                // newTomcatDir to the extracted folder that validateVersion reads. updateWebServer
                // fills serverPort and bindAddress, which isPortOpen probes.
                updateUtility.checkDiskSpace(); // disk space
                updateUtility.checkBackupDir(); // check apache-tomcat.bak

                updateUtility.uncompress(); 
                updateUtility.validateVersion(); // version
                updateUtility.updateWebServer(); // invoke update
                // The port probe is the only success test. The exit codes of the stop and start
                // commands are not examined.
                if (isPortOpen()) { // check web server serverPort
                    updateUtility.updateVersionInfo();
                    // The backup and temp folder are removed only after the new server answers on
                    // its port.
                    updateUtility.deleteBackup();
                    System.out.println("Successfully updated the Apache Tomcat web server.");

                    logInfo("Successfully updated the Apache Tomcat web server.");
                } else {
                    logInfo("Unable to update the Apache Tomcat web server. Resetting the original configuration.");
                    System.out.println("Unable to update the Apache Tomcat web server. Resetting the original configuration.");
                    updateUtility.rollback();
                    // rollback has restarted the old server, so this second probe tells whether
                    // the restore worked. The backup is deleted only then.
                    if (isPortOpen()) {
                        updateUtility.deleteBackup();
                        logInfo("The Apache Tomcat web server is successfully reset to the original configuration.");
                        System.out.println("The Apache Tomcat web server is successfully reset to the original configuration.");
                    } else {
                        logInfo("Roll back Failed.");
                        System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
                    }
                }
            } else {
            	if(osName.startsWith("windows")){
            		System.out.println("Invalid arguments are typed. Usage: omwsupdate.bat [Installation path of Server Administrator] [Apache Tomcat file]");
            	}
            	else{
            		System.out.println("Invalid arguments are typed. Usage:  ./omwsupdate.sh  [Installation path of Server Administrator] [Apache Tomcat file]");
            	}
                // This runs before the constructor, so loggingEnabled is false and this message is
                // not written.
                logInfo("Invalid arguments. Omsa Installation home: " + (args.length > 0 ? args[0] : null)
                        + ". Downloaded Apache Tomcat File: " + (args.length > 1 ? args[1] : null));
            }
        } catch (Exception e) {
        	System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
            logInfo("Update Failed. " + e.toString());
        }
    }

    /**
     * This method updates the WebserverVersion entry of the web server in the ini file.
     * 
     * @throws Exception
     */
    private void updateVersionInfo() throws Exception {
        logInfo("Updating the web server version info in the ini file: " + iniFilePath);
        String searchString = "WebserverVersion";
        String currentLine = "";
        boolean found = false;
        File iniFile = new File(iniFilePath);
        Scanner scan = new Scanner(iniFile);
        while (scan.hasNextLine()) {
            currentLine = scan.nextLine();
            // currentLine keeps the whole first line containing WebserverVersion, so any other
            // text on that line is overwritten too.
            if (currentLine.contains(searchString)) {
                found = true;
                break;
            }
        }
        scan.close();

        if (found) {
            Path path = Paths.get(iniFilePath);

            Charset charset = StandardCharsets.UTF_8;

            String content = new String(Files.readAllBytes(path), charset);
            // String.replace swaps every literal occurrence of that line in the file, not only the
            // first. For example, "WebserverVersion=9.0.41" becomes "WebserverVersion=9.0.50" when
            // newVersion is "9.0.50". The file is read and written as UTF-8.
            content = content.replace(currentLine, searchString + "=" + newVersion);
            Files.write(path, content.getBytes(charset));

        } else {
            logInfo("The Tomcat version is not found in file: " + iniFilePath);
            System.out.println("Unable to update the Apache Tomcat web server. Resetting the original configuration.");
            logInfo("Update Failed. Trying to roll back to the original tomcat version");
            // The new server is running at this point, so it is stopped before rollback deletes
            // its directory. Rollback then starts the restored one.
            webServerAction("stop");
            rollback();
            deleteBackup();
            System.exit(0);
        }
        logInfo("Exiting updateVersion method");
    }

    /**
     * This method validates if a file exists.
     * 
     * @param filePath
     * @return boolean true or false, indicating whether the file exists or not
     */
    private static boolean fileExists(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * This method removes the backed up apache-tomcat file and temp directory created.
     */
    private void deleteBackup() {
        logInfo("Inside deleteBackup method");
        System.out.println("Deleting backup directories..");
        boolean deleted = false;
        logInfo("Deleting backup directories..");
        // Delete results are only logged; a failed delete does not stop the run.
        deleted = deleteDirectory(new File(backupDir));
        logInfo("Deleted apache back up directory? " + deleted);
        logInfo("Deleting temp directory..");
        deleted = deleteDirectory(new File(tempDir));
        logInfo("Deleted temp lib directory? " + deleted);
        logInfo("Exiting deleteBackup method");
    }

    /**
     * This method determines the file extension and based on that, uncompresses the file to a temp directory.
     * It throws IOException and ArchiveException if failed.
     * @throws IOException
     * @throws ArchiveException
     */
    private void uncompress() throws IOException, ArchiveException {
        logInfo("Inside unCompress method");
        System.out.println("Extracting the " + newTomcatDir + " file..");
        // Only the text after the last dot counts. "apache-tomcat.tar.gz" gives "gz", while
        // "x.tgz" gives "tgz" and falls to the default branch.
        String extension = getFileExtension(newTomcatDir);
        File tempDirectory = new File(tempDir);
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
        switch (extension) {
            // Zip archives extract straight into omsaHome. Tar.gz archives are first gunzipped
            // into tempDir, and the resulting .tar is then unpacked into omsaHome.
            case("zip"):
                unzip();
                break;
            case("gz"):
                File archive = new File(newTomcatDir);
                File output = new File(omsaHome);
                File gzipFile = ungzip(archive, tempDirectory);
                untar(gzipFile, output);
                break;
            default:
                System.out.println("Unable to update the Apache Tomcat web server because the archive file format of Apache Tomcat is  not supported.");
                logInfo("Update Failed. Invalid file format: "+ newTomcatDir + ". Please enter a valid zip or tar.gz file.");
                System.exit(0);
                break;
        }
        logInfo("Exiting unCompress method");
    }

    /**
     * This method performs ungzip of a file and returns the ungzipped file
     * 
     * @param gzipFile
     * @param targetDir
     * @return ungzipped file
     * 
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File ungzip(File gzipFile, File targetDir) throws FileNotFoundException, IOException {
        logInfo("Inside unGzip method");
        logInfo(String.format("Ungzipping %s to dir %s.", gzipFile.getAbsolutePath(), targetDir.getAbsolutePath()));

        // Drops the last three characters, the ".gz" that uncompress has already matched.
        // "apache-tomcat.tar.gz" becomes tempDir/apache-tomcat.tar.
        File output = new File(targetDir, gzipFile.getName().substring(0, gzipFile.getName().length() - 3));
        FileInputStream fis = new FileInputStream(gzipFile);
        GZIPInputStream gis = new GZIPInputStream(fis);
        FileOutputStream fos = new FileOutputStream(output);
        IOUtils.copy(gis, fos);
        gis.close();
        fis.close();
        fos.close();
        logInfo("Exiting unGzip method");
        return output;
    }

    /**
     * This method performs untar of the ungzipped file into the target directory
     * 
     * @param tarFile
     * @param targetDir
     * 
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ArchiveException
     */
    private void untar(File tarFile, File targetDir)
            throws FileNotFoundException, IOException, ArchiveException {
        logInfo("Inside unTar method");
        logInfo(String.format("Untaring %s to dir %s.", tarFile.getAbsolutePath(), targetDir.getAbsolutePath()));
        InputStream is = new FileInputStream(tarFile);
        TarArchiveInputStream trin = (TarArchiveInputStream) new ArchiveStreamFactory()
                .createArchiveInputStream("tar", is);
        TarArchiveEntry entry = null;
        int j = 0;
        while ((entry = trin.getNextTarEntry()) != null) {
            File output = new File(targetDir, entry.getName());
            // Each entry is checked before anything is written for it. A name that resolves
            // outside targetDir, such as "../x", aborts the whole extraction with an IOException,
            // and entries already written stay in place.
            if (!isWithinDirectory(targetDir, output)) {
                trin.close();
                is.close();
                throw new IOException("Archive entry is outside the target directory: " + entry.getName());
            }
            if (0 == j) {
                // The first entry's top-level folder becomes newTomcatDir, so the archive must
                // start with an entry under its single root folder. For example,
                // "apache-tomcat-9.0.50/bin/" gives omsaHome/apache-tomcat-9.0.50. Tar names use
                // "/" as separator.
                newTomcatDir = omsaHome + File.separator + entry.getName().split("/")[0];
            }
            if (!output.exists()) {
                // Parent folders are created here because a file entry may come before the entry
                // for its folder.
                output.getParentFile().mkdirs();
            }
            if (entry.isDirectory()) {
                if (!output.exists()) {
                    if (!output.mkdirs()) {
                        throw new IllegalStateException(String.format("Couldn't create directory %s.",
                                output.getAbsolutePath()));
                    }
                }
            } else {
                OutputStream os = new FileOutputStream(output);
                // IOUtils.copy stops at the end of the current entry, since the tar stream reports
                // end of data there.
                IOUtils.copy(trin, os);
                os.close();
            }
            j++;
        }
        trin.close();
        is.close();
        logInfo("Exiting unTar method");

    }

    /**
     * This method checks for usable disk space in the partition where Server Administrator is installed.
     * If it is less than a specified limit then update fails and the execution is stopped.
     * Else it returns. 
     */
    private void checkDiskSpace() {
        logInfo("Inside chkAvailableSpace method");
        File file = new File(omsaHome);
        // 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB), measured on the partition holding
        // omsaHome after its lib64/lib rewrite.
        if (file.getUsableSpace() < 100 * 1024 * 1024) {
            logInfo("Update failed. The available disk space is not enough to update the Tomcat Apache web server.Available disk space for use: "
                    + file.getUsableSpace() + "Bytes");
            System.out.println("The available disk space is not enough to update the Tomcat Apache web server.");
            System.exit(0);
        }
        logInfo("Exiting chkAvailableSpace method");
    }

    /** 
     * This method validates if the apache-tomcat.bak exists. 
     * If so, update fails and asks user to delete the directory before trying a new update
     * @throws IOException  
     * 
    */

    private void checkBackupDir() throws IOException {
        logInfo("Inside chkBackupDir method");
        File file = new File(backupDir);
        // A leftover apache-tomcat.bak stops the run. As a result, swapDirectories never renames
        // onto an existing backup, and rollback restores the copy made by this run.
        if (file.exists()) {
            System.out.println("Unable to update the Apache Tomcat web server because apache-tomcat.bak file already exists");
            logInfo("Update Failed, back-up directory exists.. Please delete "+ file.getCanonicalPath() +" and Retry the update.");
            System.exit(0);
        } 
        logInfo("Exiting chkBackupDir method");
    }

    /**
     * This method roll backs the web server to the previously stable correct state
     * @throws Exception
     */

    private void rollback() throws Exception {
        logInfo("Inside rollback method");

        // By the time rollback runs, swapDirectories has pointed newTomcatDir at
        // omsaHome/apache-tomcat. The live new tree is deleted and the backup is renamed back to
        // that name. The restore only proceeds when that delete returns true.
        if (new File(backupDir).exists()) {
            if (deleteDirectory(new File(newTomcatDir))) {
                reNameDir(backupDir, newTomcatDir);      
                webServerAction("start");
            } else {
                System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
                logInfo("Recovery Failed. Couldn't delete " + newTomcatDir);
                System.exit(0);
            }
        } else {
            System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
            logInfo("Recovery Failed. apache-tomcat.bak doesn't exist.");
            System.exit(0);
        }
        logInfo("Exiting rollback method");

    }

    /**
     * This method checks whether the port is open/in LISTEN state 
     */
    private static boolean isPortOpen() {
        logInfo("Inside isPortOpen method");
        Socket serverSocket = null;
        boolean execSuccess = false;
        try {
            logInfo("Server trying to listen to " + bindAddress + " on port number: " + serverPort);
            // A successful client connect counts as open. bindAddress is localhost when the
            // connector address is missing or "*".
            serverSocket = new Socket(bindAddress, serverPort);
            execSuccess = true;
            logInfo("Server listening on port number: " + serverSocket.getPort());
        } catch (UnknownHostException ex) {
            logInfo("Exception occurred while listening to server socket" + ex.toString());
        } catch (IOException ex) {
            logInfo("Exception occurred while listening to server socket" + ex.toString());
        } finally {
        	if(serverSocket!=null && !serverSocket.isClosed()){
        		try {
        		    serverSocket.close();
        		} catch (IOException ex) {
        		    logInfo("Exception occurred while closing the server socket" + ex.toString());
        		}
        	}
        }
        logInfo("Exiting isPortOpen method");
        return execSuccess;
    }

    /**
     * This method updates the web server by stopping it first,
     * configuring server.xml,context.xml and swapping sysmgt/apache-tomcat and the new apache-tomcat, 
     * later starting the web server.
     * 
     * @throws Exception 
     */
    private void updateWebServer() throws Exception {
        logInfo("Inside updateWS method");

        System.out.println("Stopping the web server..");
        // The server is stopped before swapDirectories renames the live apache-tomcat tree.
        // configureServer runs before the swap, while apache-tomcat still holds the old install
        // and newTomcatDir the extracted one.
        webServerAction("stop");
        configureServer();
        swapDirectories();

        System.out.println("Starting the web server..");
        webServerAction("start");

        logInfo("Exiting updateWS method");
    }

    /**
     * This method renames sysmgt/apache-tomcat as sysmgt/apache-tomcat.bak, newly generated directory(newTomcatDir) as sysmgt/apache-tomcat.
     * The omsa application directory is then copied from apache-tomcat.bak into the new apache-tomcat.
     * 
     * @throws Exception 
     */
    private void swapDirectories() throws Exception {
        logInfo("Inside doDirOperations method");

        String tomcatDir = omsaHome + File.separator + "apache-tomcat";
        // The old tree moves to the backup first, and then the extracted tree takes the
        // apache-tomcat name. newTomcatDir is updated so rollback and later steps address the live
        // tree.
        reNameDir(tomcatDir, backupDir);
        reNameDir(newTomcatDir, tomcatDir);
        newTomcatDir = tomcatDir;

        //copy the omsa application from apache-tomcat.bak to the new apache-tomcat
        System.out.println("Copying the Server Administrator application from the backup directory..");
        // copyDir appends the source folder name, so this creates apache-tomcat/webapps/omsa in
        // the new tree.
        copyDir(backupDir + File.separator + "webapps" + File.separator + "omsa", newTomcatDir + File.separator
                + "webapps");
        logInfo("Exiting doDirOperations method");

    }

    /**
     * This method configures server.xml and context.xml 
     * @throws IOException
     */
    private void configureServer() throws IOException {
        logInfo("Inside configureServer method");

        configureServerXml();
        configureContextXml();

        final String keystoreFileName = "keystore.db";
        // copyDir on a single file copies just that file: conf/keystore.db of the old install into
        // conf of the extracted tree.
        copyDir(omsaHome + File.separator + "apache-tomcat" + File.separator + "conf" + File.separator + keystoreFileName,
                newTomcatDir + File.separator + "conf");

        logInfo("Exiting configureServer method");

    }

    /**
     * This method copies few sections of server.xml from old apache-tomcat to the corresponding sections in server.xml from new apache-tomcat
     * The sections which are copied from old xml are server port, listener, ports for tomcat, connector's attributes, context
     * ajp connector section is commented out
     */
    private void configureServerXml() { 
        logInfo("Inside configureServerXml method");

        System.out.println("Configuring the web server..");
        String oldXML, newXML;
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(domFactory);

        oldXML = omsaHome + File.separator + "apache-tomcat" + File.separator + "conf" + File.separator + "server.xml";
        newXML = newTomcatDir + File.separator + "conf" + File.separator + "server.xml";

        File source = new File(oldXML);
        File target = new File(newXML);

        Document sourceDocument;
        try {
            sourceDocument = domFactory.newDocumentBuilder().parse(source);
            Document targetDocument = domFactory.newDocumentBuilder().parse(target);

            XPath xpath = XPathFactory.newInstance().newXPath();
            // Only the first match of each XPath query is used, here and in the queries below.
            Node sourceNode = (Node) xpath.compile("//Server/@port").evaluate(sourceDocument, XPathConstants.NODE);
            Node targetNode = (Node) xpath.compile("//Server/@port").evaluate(targetDocument, XPathConstants.NODE);

            if (null != targetNode && null != sourceNode) {
                targetNode.setNodeValue(sourceNode.getNodeValue());
            }

            String className = "org.apache.catalina.core.AprLifecycleListener";
            targetNode = (Node) xpath.compile("//Listener[@className='" + className + "']").evaluate(targetDocument,
                    XPathConstants.NODE);

            //commenting out the apr lifecycle listener from new server.xml 
            if (null != targetNode) {
                // The listener is replaced by a comment holding its start tag, preceded by a
                // second explanatory comment.
                targetNode.getParentNode().insertBefore(
                        targetDocument.createComment("Commenting out this section to address BITS110435\n"), targetNode);
                commentOutNode(targetNode, targetDocument);
            }

            String protocol = "org.apache.coyote.http11.Http11NioProtocol";
            String oldProtocol = "HTTP/1.1";

            sourceNode = (Node) xpath.compile("//Connector[@protocol='" + protocol + "']").evaluate(sourceDocument,
                    XPathConstants.NODE);

            // The old connector is found by its Nio protocol class, and the new one by "HTTP/1.1".
            // If either is missing, a NullPointerException lands in the catch below and the run
            // exits.
            targetNode = (Node) xpath.compile("//Connector[@protocol='" + oldProtocol + "']").evaluate(targetDocument,
                    XPathConstants.NODE);

            // The port must be a plain integer. Any other text throws NumberFormatException and
            // ends the run through the catch.
            serverPort = Integer.parseInt(sourceNode.getAttributes().getNamedItem("port").getNodeValue());

            // validating bindAddress

            if (sourceNode.getAttributes().getNamedItem("address") != null
                    && !sourceNode.getAttributes().getNamedItem("address").getNodeValue().equals("*")) {
                bindAddress = sourceNode.getAttributes().getNamedItem("address").getNodeValue();
            } else {
                bindAddress = "localhost";
            }
            logInfo("Port #: " + serverPort + ". Bind address: " + bindAddress);

            Element elem = (Element) targetNode;

            // Every attribute of the old connector is copied onto the new one, overwriting
            // same-named values. Attributes that only the new connector has are kept.
            for (int i = 0; i < sourceNode.getAttributes().getLength(); i++) {
                elem.setAttribute(sourceNode.getAttributes().item(i).getNodeName(), sourceNode.getAttributes()
                        .item(i).getNodeValue());
            }

            //commenting out ajp connector(if any) from new server.xml 
            String ajpProtocol = "AJP/1.3";
            targetNode = (Node) xpath.compile("//Connector[@protocol='" + ajpProtocol + "']").evaluate(targetDocument,
                    XPathConstants.NODE);

            if (null != targetNode) {
                commentOutNode(targetNode, targetDocument);
            }
            Node importNode = null;
            // The first Context of the old server.xml is appended to the first Host of the new
            // one. If either is missing, the run exits through the catch.
            sourceNode = (Node) xpath.compile("//Context").evaluate(sourceDocument, XPathConstants.NODE);
            targetNode = (Node) xpath.compile("//Host").evaluate(targetDocument, XPathConstants.NODE);

            importNode = targetDocument.importNode(sourceNode, true);
            targetNode.appendChild(importNode);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();    
            // Adding code for handling XXE vulnerability start
            //If feature disable support  for external general entities failed to execute ignore the exception
            System.out.println("OMSAWSUpdateUtility : TransformerFactory setting XXE disable features  start :");
            try {
            	// An empty value allows no protocol for external stylesheets or DTDs. If the
            	// factory rejects the first attribute, the IllegalArgumentException is only
            	// printed and the second attribute is not set.
            	transformerFactory.setAttribute (externalStylesheetProperty, "");
                transformerFactory.setAttribute (externalDtdProperty, "");
            } catch (IllegalArgumentException ex) {
                System.out.println ("Exception in OMSAWSUpdateUtility while setting XXE disable features :" +ex.getMessage());
            }
            System.out.println("OMSAWSUpdateUtility : TransformerFactory setting XXE disable features end:");    
            // Adding code for handling XXE vulnerability End
            Transformer transformer = transformerFactory.newTransformer();

            DOMSource domSource = new DOMSource(targetDocument);

            StreamResult streamResult = new StreamResult(target);

            // The new server.xml is overwritten in place with the edited document.
            transformer.transform(domSource, streamResult);

        } catch (Exception e) {
            logInfo("Error occurred while configuring server xml. " + e.toString());
            System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
            // At this point the service is stopped and no directory has been renamed yet. The run
            // ends without restarting it.
            System.exit(0);
        }

        logInfo("Exiting configureServerXml method");

    }

    /**
     * This method configures context.xml with edits from old stable version to the new version. 
     * Here jarscanner, which is newly introduced, is inserted into context.xml
     * 
     */
    private void configureContextXml() {
        logInfo("Inside configureContextXml method");

        System.out.println("Configuring the web server..");
        String oldXML, newXML;
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(domFactory);
        oldXML = omsaHome + File.separator + "apache-tomcat" + File.separator + "conf" + File.separator + "context.xml";
        newXML = newTomcatDir + File.separator + "conf" + File.separator + "context.xml";
        File source = new File(oldXML);
        File target = new File(newXML);

        Document sourceDocument;
        try {
            sourceDocument = domFactory.newDocumentBuilder().parse(source);
            Document targetDocument = domFactory.newDocumentBuilder().parse(target);

            XPath xpath = XPathFactory.newInstance().newXPath();
            Node sourceNode = (Node) xpath.compile("//JarScanner").evaluate(sourceDocument, XPathConstants.NODE);

            Node importNode = null;
            Node targetNode = (Node) xpath.compile("//Context").evaluate(targetDocument, XPathConstants.NODE);
            // If the old context.xml has no JarScanner, importNode gets null and the run exits
            // through the catch.
            importNode = targetDocument.importNode(sourceNode, true);
            targetNode.appendChild(importNode);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
         // Adding code for handling XXE vulnerability start
            //If feature disable support  for external general entities failed to execute ignore the exception
            System.out.println("OMSAWSUpdateUtility : TransformerFactory setting XXE disable features  start :");
            try {
            	transformerFactory.setAttribute (externalStylesheetProperty, "");
                transformerFactory.setAttribute (externalDtdProperty, "");
            } catch (IllegalArgumentException ex) {
            	System.out.println("Exception in OMSAWSUpdateUtility while setting XXE disable features :" +ex.getMessage());
            }
            System.out.println("OMSAWSUpdateUtility : TransformerFactory setting XXE disable features end:");    
            // Adding code for handling XXE vulnerability End
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(targetDocument);
            StreamResult streamResult = new StreamResult(target);
            transformer.transform(domSource, streamResult);
        } catch (Exception e) {
            logInfo("Error occurred while configuring context xml. " + e.toString());
            System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
            System.exit(0);
        }
        logInfo("Exiting configureContextXml method");
    }

    /**
     * This method turns off external entities and external DTD loading for the given factory.
     * Features the parser does not support are logged and ignored.
     * @param domFactory
     */
    private static void disableExternalEntities(DocumentBuilderFactory domFactory) {
        try {
            // All three features share one try, so the first unsupported feature skips the ones
            // after it.
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            logInfo("Unable to disable external entities. " + ex.toString());
        }
    }

    /**
     * This method comments out the node passed in the argument. 
     * @param delNode 
     * @param document
     */
    private static void commentOutNode(Node delNode, Document document) {
        // Only the tag name and attributes go into the comment text. Child nodes of delNode are
        // dropped along with it.
        String attribute = "<" + delNode.getNodeName();
        for (int i = 0; i < delNode.getAttributes().getLength(); i++) {
            attribute = attribute + " " + delNode.getAttributes().item(i);
        }
        attribute = attribute + "/>";
        delNode.getParentNode().insertBefore(document.createComment(attribute), delNode);
        delNode.getParentNode().removeChild(delNode);

    }

    /**
     * This method takes an action input parameter,
     *  based on which, the server is stopped or started as the case may be.
     *   Input parameter can be only start or stop.
     *   It waits until the process completes with an output.
     * 
     * @param action
     *           
     */
    private static void webServerAction(String action) { // action can be start
                                                         // or stop
        logInfo("Inside webServerAction method. Performing action: " + action + " on Server.");
        String command[] = null;
        if (osName.startsWith("windows")) {
            // action is placed directly into the command, so only start or stop are expected.
            command = new String[] { "cmd.exe", "/c", "sc", action, "Server Administrator" };
        
        } else {
            command = new String[] { "csh", "-c", "service dsm_om_connsvc " + action };
        }

        try {
            Process p = Runtime.getRuntime().exec(command);
            // waitFor blocks until the command exits. The wait below then pauses up to a further
            // 15000 ms (15 s) before the output is read and the caller probes the port.
            p.waitFor();
            synchronized (p) {
                int timeOutLimitInMilliseconds = 15000;
                p.wait(timeOutLimitInMilliseconds);
            }

            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = input.readLine();
            while (line != null) {
                logInfo(line);
                line = input.readLine();

            }

        } catch (Exception e) {
            // Any failure to run the command ends the whole process, including when called from
            // rollback.
            System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
            logInfo("Update failed. Exception occurred while stopping the Server Administrator." + e.toString());
            System.exit(0);
        }

        logInfo("Exiting webServerAction method");
    }

    /**
     * This method validates if new version is not equal to the old version. And chekcs if major version matches.
     * If new version is 7 and old is 4, update is not allowed.
     *If input arguments are correct, control returns
     */
    private void validateVersion() throws IOException {

        logInfo("Inside validateVersion method");
        System.out.println("Checking the compatibility of the new version..");
        String oldVersion = getTomcatVersion(omsaHome + File.separator + "apache-tomcat" + File.separator + "lib"
                + File.separator + "catalina.jar");
       
        newVersion = getTomcatVersion(newTomcatDir + File.separator + "lib" + File.separator + "catalina.jar");
        // Rejects the update when the old version could not be read, when both versions are equal,
        // or when the major numbers differ. "9.0.41" to "9.0.50" passes, while "8.5.60" to
        // "9.0.50" and "9.0.50" to "9.0.50" are rejected.
        if (null == oldVersion || oldVersion.equals(newVersion)
                || !oldVersion.split("\\.")[0].equals(newVersion.split("\\.")[0])) {
            System.out.println("Unable to update the Apache Tomcat web server because the version of Apache Tomcat is incompatible.");
            logInfo("Incompatible Version. You cannot update the webserver from version " + oldVersion
                    + " to version " + newVersion);
            // The backup does not exist yet, so only the extracted tree and tempDir are removed.
            deleteDirectory(new File(newTomcatDir));
            deleteDirectory(new File(tempDir));
            System.exit(0);
        }
        logInfo("Exiting validateVersion method");

    }

    /**
     * This method determines the version information from a given path of a jar file
     * @param String urlPath jar file path
     * @return The version read from jar file
     */
    private static String getTomcatVersion(String urlPath) {

        logInfo("Inside getVersion method");
        logInfo("String URL: " + urlPath);
        Class<?> cls;
        String version = null;
        URLClassLoader cl = null;
        try {
            cl = new URLClassLoader(new URL[] { new File(urlPath).toURI().toURL() });

            cls = Class.forName("org.apache.catalina.util.ServerInfo", true, cl);
            Method m = cls.getMethod("getServerInfo");
            // getServerInfo is static, hence the null target. Its text has the form "Apache
            // Tomcat/9.0.50", from which the return below keeps "9.0.50".
            version = (String) m.invoke(null);

        } catch (Exception e) {
            logInfo("Exception occurred while validating version information" + e.toString());
            // A failure here removes the extracted tree and tempDir before returning.
            deleteDirectory(new File(newTomcatDir));
            deleteDirectory(new File(tempDir));
        } finally {
            try {
                cl.close();
            } catch (IOException e) {
                logInfo("Exception occurred while closing url class loader" + e.toString());
            }

        }

        logInfo("Exiting getVersion method");
        // the server info has the form "<name>/<version>"; only the version part is returned
        return version.split("/")[1];
    }

    /**
     * This method logs given message to the log file defined for this utility.
     * 
     * @param message
     * 
     */

    public static void logInfo(String message) {
        // Messages are dropped until the constructor has opened the log file.
        if (loggingEnabled)
            logger.info(message);
    }

    /**
     * This method takes old directory name and new directory name as input and renames the old to new.
     * If it fails, the execution stops asking user to go to the log file for further details.
     *
     * @param oldDir
     * @param newDir
     */
    public static void reNameDir(String oldDir, String newDir) throws Exception {
        logInfo("In reName method");
        logInfo("Renaming folder from " + oldDir + " to " + newDir);
        File prev = new File(oldDir);

        // These existence checks only log. renameTo alone decides, and a failed rename ends the
        // process.
        if (!prev.exists()) {
            logInfo("File " + oldDir + " does not exist.");
        }

        File newfile = new File(newDir);
        if (newfile.exists()) {
            logInfo("Folder " + newDir + " already exists.");
        }

        // Rename
        if (!prev.renameTo(newfile)) {
            logInfo("Update failed. Renaming folder from " + oldDir + " to " + newDir + " failed.");
            System.out.println("Unable to update the Apache Tomcat web server. Reinstall Server Administrator. For details, see "+logFilePath);
            System.exit(0);
        }
    }

    /**
     * This method takes source and target directories as input.
     * It walks through the source directory and copies each file to the target directory.
     * Returns the target dir path.
     *
     * @param source
     * @param target
     * @return target directory path
     */

    public static String copyDir(String source, String target) throws IOException {
        logInfo("In copyDir method");
        logInfo("Copying file(s) from " + source + " to " + target);
        File src = new File(source);
        // Source ".../apache-tomcat.bak/webapps/omsa" with target ".../apache-tomcat/webapps"
        // gives dest ".../apache-tomcat/webapps/omsa".
        File dest = new File(target + "/" + src.getName());
        Path srcFolder = null, targetFolder = null;

        if (!src.exists()) {
            System.out.println("Update Failed. If Server administrator is not accessible, please re-install server administrator to recover.");
            logInfo("Update Failed. Directory: " + src.getCanonicalPath() + " does not exist.");
            System.exit(0); 
        } else {
            srcFolder = Paths.get(source);
            targetFolder = dest.toPath();

            Files.walkFileTree(srcFolder, new CopyVisitor(srcFolder, targetFolder));
        }
        logInfo("Exiting copyDir method");
        return dest.getCanonicalPath();
    }

    /**
     * This method takes a diectory as input and deletes the directory forcefully. 
     * Iteratively if sub directories exist, first they are wiped out and then the parent directory.
     * 
     * @param dir
     */

    public static boolean deleteDirectory(File dir) {
        // Children are removed depth first. Only the result for dir itself is returned, and a
        // missing dir returns false.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (dir.delete());
    }

    /**
     * This method unzips a zip format file into sysmgt directory.
     * @throws IOException 
     */

    public void unzip() throws IOException {
        logInfo("Inside unzip method");
        logInfo("Unzipping file. Zip filePath: " + newTomcatDir + " DestDirectory: " + omsaHome);

        File destDir = new File(omsaHome);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        FileInputStream fis;

        fis = new FileInputStream(newTomcatDir);

        ZipInputStream zis = new ZipInputStream(fis);
        ZipEntry ze = zis.getNextEntry();
        int j = 0;
        while (ze != null) {
            String entryName = ze.getName();
            String filePath = omsaHome + File.separator + entryName;
            // Entry names that resolve outside omsaHome, such as "../x", abort the extraction with
            // an IOException.
            if (!isWithinDirectory(destDir, new File(filePath))) {
                zis.close();
                fis.close();
                throw new IOException("Archive entry is outside the target directory: " + entryName);
            }
            if (0 == j) {
                // The first entry's full path becomes newTomcatDir, so the zip must start with the
                // entry for its root folder. For example, "apache-tomcat-9.0.50/" gives
                // omsaHome/apache-tomcat-9.0.50/.
                newTomcatDir = filePath;
            }
            if (!ze.isDirectory()) {
                // writeZipEntry creates no folders, so a file's folder must come from an earlier
                // directory entry. mkdir also creates only one level.
                writeZipEntry(zis, filePath);
            } else {
                new File(filePath).mkdir();
            }
            zis.closeEntry();
            ze = zis.getNextEntry();
            j++;
        }

        zis.close();
        fis.close();
        logInfo("Exiting unzip method");

    }

    /**
     * This method checks whether the given file resolves to a location inside the given directory.
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so a sibling with the same prefix does not match: base
        // "/opt/x" accepts "/opt/x/a" but not "/opt/xy". Canonical paths resolve ".." and symbolic
        // links first.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * This method returns an extension from a given file path or file name
     */
    private String getFileExtension(String file) {

        return (file.substring(file.lastIndexOf('.') + 1)).toLowerCase();
    }

    /**
     * This method returns the version of java
     * @return version of java
     */
    public static double getJavaVersion() {
        // Keeps the text up to the second dot: "1.8.0_292" gives 1.8, "11.0.2" gives 11.0, and
        // "17" gives 17.0.
        String version = System.getProperty("java.version");
        int pos = 0, count = 0;
        while (pos < version.length() && count < 2) {
            if (version.charAt(pos) == '.') {
                count++;
            }
            pos++;
        }
        // step back over the second dot only when the loop stopped on it
        if (count == 2) {
            pos--;
        }
        return Double.parseDouble(version.substring(0, pos));
    }

    /**
     * This method iterates through the zip entries and writes each entry to a destination file.
     * 
     * @param zis
     * @param filePath
     * @throws IOException
     */

    private void writeZipEntry(ZipInputStream zis, String filePath) throws IOException {
        FileOutputStream fos = new FileOutputStream(filePath);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        byte[] bytesIn = new byte[4096];
        int read = 0;
        // read returns -1 at the end of the current entry, so only this entry's bytes are written.
        while ((read = zis.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
        fos.close();
    }

}
