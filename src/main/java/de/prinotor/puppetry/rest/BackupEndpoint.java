/*
 * Backs up and restores the configuration directory as a zip over REST. A backup collects a fixed
 * set of top-level XML files, every file at any depth whose name starts with testData or
 * testCases, and a marshalled system.info, keyed by path relative to the directory, and streams
 * them as zip entries. A restore reads an uploaded zip and keeps only entries whose base name is a
 * known file or starts with testData/testCases. It then deletes the existing testData/testCases
 * files, writes the kept entries, and finally triggers a restart through the BackupController.
 * Reset runs the same restore path on a stored puppetbox file. Failures surface as HTTP 500 with a
 * plain-text message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.BackupController;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.config.ConfigXmlIo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.bind.JAXBException;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config/")
public class BackupEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(BackupEndpoint.class);

    /**
     * Written into backups only. The restore filter does not accept this name, so restoring a
     * backup never writes it back.
     */
    private static final String SYSTEM_INFO_FILENAME = "system.info";
    private static final String MAIN_CONFIG_XML = "mainConfig.xml";
    private static final String RUNTIME_DATA_XML = "runtimeData.xml";
    /**
     * A backup reads these top-level files unconditionally, so a single missing one makes the
     * whole backup fail with a 500. The same list serves as the allow-list of names on restore.
     */
    private static final List<String> INTERNAL_CONFIG_FILENAME = Arrays.asList("eventServiceConfig.xml", "eventServiceData.xml", "userProfile.xml", RUNTIME_DATA_XML, MAIN_CONFIG_XML);

    /**
     * Used only to restart after a restore has been written.
     */
    private final BackupController globalRestartManager;
    private final PuppetryController controller;

    public BackupEndpoint(BackupController globalRestartManager, PuppetryController controller) {
        this.globalRestartManager = globalRestartManager;
        this.controller = controller;
    }

    @POST
    @Path("reset")
    public void reset() {
        // The whole stored backup is read into memory first, so a missing or unreadable file is
        // reported before anything in the configuration directory is touched. Passing null as file
        // detail makes later error messages name the backup "system".
        byte[] systemBackup;
        try {
            File configDir = ConfigurationManager.getInstance().getConfigDir();
            systemBackup = getRawFileData(new File(configDir, "puppetbox"));
        } catch (RuntimeException | IOException e) {
            final String message = "Unable to load system backup" + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(MediaType.TEXT_PLAIN).build());
        }
        restoreBackup(new ByteArrayInputStream(systemBackup), null);
    }

    @PUT
    @Path("restore")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void restoreBackup(@FormDataParam("file") InputStream uploadedInputStream, @FormDataParam("file") FormDataContentDisposition fileDetail) {

        // The zip is fully parsed into memory before anything is deleted, so a corrupt upload
        // fails without changing the directory.
        Map<String, byte[]> filesToSave = loadDataFromZipFile(uploadedInputStream, fileDetail);
        File configDir = ConfigurationManager.getInstance().getConfigDir();
        // Only testData/testCases files are deleted; the top-level XML files are overwritten in
        // place by the writes that follow.
        removeSubConfigurations(configDir);
        writeConfigs(filesToSave, configDir);

        // Runs only after every write has succeeded. A failing write throws first, and then no
        // restart happens.
        globalRestartManager.restart();
    }

    /**
     * Entries are written one at a time. An IO failure stops the loop and becomes a 500, and files
     * written before it stay in place.
     */
    private void writeConfigs(Map<String, byte[]> filesToSave, File configDir) {
        try {
            for (String fileNameToRestore : filesToSave.keySet()) {
                File targetFile = new File(configDir, fileNameToRestore);
                // entries resolving outside of the configuration directory are not restored
                if (!targetFile.getCanonicalPath().startsWith(configDir.getCanonicalPath() + File.separator)) {
                    LOG.warn("Skip backup entry outside of configuration directory [{}]", fileNameToRestore);
                    continue;
                }
                updateFile(targetFile, filesToSave.get(fileNameToRestore));
            }
        } catch (RuntimeException | IOException e) {
            final String message = "Unable to save all backup files. Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Filtering uses the base name after the last '/', but each kept entry is stored under its
     * full entry name. A nested entry such as sub/testCases1.xml is therefore written back into
     * the sub folder. Duplicate entry names overwrite earlier ones in the map, so the last one
     * wins.
     */
    private Map<String, byte[]> loadDataFromZipFile(InputStream uploadedInputStream, FormDataContentDisposition fileDetail) {
        Map<String, byte[]> data = new HashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(uploadedInputStream)) {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            while (nextEntry != null) {
                String fileName = (nextEntry.getName().contains("/")) ? nextEntry.getName().substring(nextEntry.getName().lastIndexOf("/") + 1) : nextEntry.getName();
                if (INTERNAL_CONFIG_FILENAME.contains(fileName) || fileName.startsWith("testData") || fileName.startsWith("testCases")) {
                    byte[] configFile = extractFile(zipInputStream);
                    data.put(nextEntry.getName(), configFile);
                }
                // Closing the entry moves past any unread data, which lets rejected entries be
                // skipped without reading them.
                zipInputStream.closeEntry();
                nextEntry = zipInputStream.getNextEntry();
            }
            return data;
        } catch (RuntimeException | IOException e) {
            final String message = "Unable to restore backupfile [" + (fileDetail != null ? fileDetail.getFileName() : "system") + "]. Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Recurses into every subdirectory but deletes only matching files; directories, including
     * now-empty ones, are left in place.
     */
    private void removeSubConfigurations(File directory) {
        for (File confFile : directory.listFiles()) {
            if (confFile.isDirectory()) {
                removeSubConfigurations(confFile);
            }
            else if(confFile.getName().startsWith("testData") || confFile.getName().startsWith("testCases")) {
                confFile.delete();
            }
        }
    }

    /**
     * The path parameter is the relative path built so far and is null at the top level. Trace:
     * testData1.xml inside configDir/a/b gets "" then "a/", then "a/b/", and is stored as
     * "a/b/testData1.xml". A top-level file is stored under its bare name. The '/' separator
     * matches zip entry naming on every platform.
     */
    private void backupSubFolder(File directory, String path, Map<String, byte[]> data) throws IOException {
        for (File confFile : directory.listFiles()) {
            String currentDir = path == null ? "" : path + "/";
            if (confFile.isDirectory()) {
                backupSubFolder(confFile, currentDir + confFile.getName(), data);
            }
            else if(confFile.getName().startsWith("testData") || confFile.getName().startsWith("testCases")) {
                byte[] confFileData = getRawFileData(confFile);
                data.put(currentDir + confFile.getName(), confFileData);
            }
        }
    }

    /**
     * Reads only the current entry, because ZipInputStream.read returns -1 at the end of the entry
     * rather than at the end of the archive. Closing the byte buffer does not affect the zip
     * stream.
     */
    private byte[] extractFile(ZipInputStream zipInputStream) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipInputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        }
    }

    /**
     * Size of the copy buffer. It changes only how many read calls are made, never the extracted
     * bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    @GET
    @Path("{filename}.puppetbox")
    @Produces("application/zip")
    public StreamingOutput getBackup(@PathParam("filename") String filename) {
        File configDir = ConfigurationManager.getInstance().getConfigDir();
        Map<String, byte[]> filesToBackup = new HashMap<>();
        // All data is read into memory before the response starts, so read failures can still
        // become a 500 with a message. Once streaming has begun, only runtime exceptions are
        // handled.
        try {
            for (String fileToBackup : INTERNAL_CONFIG_FILENAME) {
                filesToBackup.put(fileToBackup, getRawFileData(new File(configDir, fileToBackup)));
            }
            backupSubFolder(configDir, null, filesToBackup);
            // A failed system info export is logged, and the backup goes on without system.info.
            try {
                byte[] systemInfoData = ConfigXmlIo.marshalToBytes(controller.getInfo());
                filesToBackup.put(SYSTEM_INFO_FILENAME, systemInfoData);
            } catch (JAXBException e) {
                LOG.error("Could not export systemInfo ", e);
            }
        } catch (RuntimeException | IOException e) {
            final String message = "Unable to read data for backup. Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(MediaType.TEXT_PLAIN).build());
        }

        // This lambda runs later, when the container writes the response body. Entries follow
        // HashMap iteration order, so their order inside the zip is not fixed.
        return output -> {
            try {
                ZipOutputStream zipOutputStream = new ZipOutputStream(output);
                for (String fileNameToRestore : filesToBackup.keySet()) {
                    zipOutputStream.putNextEntry(new ZipEntry(fileNameToRestore));
                    zipOutputStream.write(filesToBackup.get(fileNameToRestore));
                }
                zipOutputStream.flush();
                zipOutputStream.close();
            } catch (RuntimeException e) {
                final String message = "Unable to set truststore. Reason: " + e.getMessage();
                LOG.error(message, e);
                throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(MediaType.TEXT_PLAIN).build());
            }
        };
    }

    /**
     * Reads the whole file into memory. A missing file throws an IOException, which callers turn
     * into a 500.
     */
    private byte[] getRawFileData(File validatorFile) throws IOException {
        LOG.debug("Read configuration file [{}]", validatorFile);
        return Files.readAllBytes(validatorFile.toPath());
    }

    /**
     * Missing parent directories are created first, so nested testData/testCases entries can be
     * restored into subfolders that do not exist yet. Existing content is replaced.
     */
    private File updateFile(File validatorFile, byte[] validatorFileContent) throws IOException {
        LOG.debug("Update configuration file [{}]", validatorFile);
        validatorFile.getParentFile().mkdirs();
        Files.write(validatorFile.toPath(), validatorFileContent);
        return validatorFile;
    }
}
