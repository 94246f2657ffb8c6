package com.evleren.panel.agent.asterisk.voicemail;

import com.evleren.panel.agent.asterisk.voicemail.util.Utilities;
import com.evleren.panel.lib.asterisk.exception.AsteriskVoiceMailException;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AsteriskVoiceMailActionController.
 */
public class AsteriskVoiceMailActionController {

    private static String voiceMailPath;

    /** Wait time in milliseconds after creating a folder before copying files into it */
    private static final int DESTINATION_FOLDER_CREATION_WAIT_TIME = 2 * 1000;
    /** The Constant COPY_STREAM_BUFFER_SIZE. */
    private static final int COPY_STREAM_BUFFER_SIZE = 4096;

    private static class VoiceMailMetDataFileComparator
            implements Comparator<File> {
        
        public int compare(File fileA, File fileB) {
            Integer fileANumber = new Integer(fileA.getName().replace("msg", "").replace(".txt", ""));
            Integer fileBNumber = new Integer(fileB.getName().replace("msg", "").replace(".txt", ""));
            return fileANumber.compareTo(fileBNumber);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(AsteriskVoiceMailActionController.class);

    /**
     * File filter which returns files whose name starts with the desired base name.
     * It is not case sensitive.
     */
    private static class FileBaseNameFilter implements FileFilter {

        private String baseName = null;

        public FileBaseNameFilter(String baseName) {
            this.baseName = baseName.toLowerCase();
        }

        public boolean accept(File file) {
            return file.getName().toLowerCase().startsWith(baseName);
        }
    }

    private static class VoiceMailMetaDataFileFilter implements FileFilter {

        public boolean accept(File file) {
            if (file.isFile() && file.getName().endsWith(".txt")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Gets the voice mail path.
     * 
     * @return the voice mail path
     */
    public static String getVoiceMailPath() {
        return voiceMailPath;
    }

    /**
     * Sets the voice mail path.
     * 
     * @param voiceMailPath the new voice mail path
     */
    public static void setVoiceMailPath(String voiceMailPath) {
        AsteriskVoiceMailActionController.voiceMailPath = voiceMailPath;
    }

    /**
     * Move or copy voice mail.
     *
     * @param voiceMail the voice mail
     * @param destinationFolder the destination folder
     * @param copy Should this be copied only or moved (also deleted from source)
     */
    public static void moveVoiceMail(AsteriskVoiceMail voiceMail,
            AsteriskVoiceMailFolder destinationFolder, boolean copy) throws AsteriskVoiceMailException {
        logger.debug("Attempting to move voice mail " +
            "Source Context: " + voiceMail.getFolder().getVoiceMailBox().getVoiceMailContext().getContext() +
            " Source Extension: " + voiceMail.getFolder().getVoiceMailBox().getName() +
            " Source Folder: " + voiceMail.getFolder().getType() +
            " Source ID:" + voiceMail.getId() +
            " Destination Context: " + destinationFolder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Destination Extension: " + destinationFolder.getVoiceMailBox().getName() +
            " Destination Folder: " + destinationFolder.getType());

        // Locate the destination based on properties
        File destinationFolderPath = new File(	AsteriskVoiceMailActionController.voiceMailPath +
                                                File.separator +
                                                destinationFolder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                                File.separator +
                                                destinationFolder.getVoiceMailBox().getName() +
                                                File.separator +
                                                Utilities.convertTypeToFolderName(destinationFolder.getType()) +
                                                File.separator);

        if ( ! destinationFolderPath.isDirectory()) {
            destinationFolderPath.mkdirs();
            try {
                Thread.sleep(DESTINATION_FOLDER_CREATION_WAIT_TIME);
            } catch (InterruptedException ex) {
                logger.error("Folder creation sleep interrupted.", ex);
            }
        }

        //Lock source folder
        try {
            AsteriskVoiceMailActionController.lockFolder(voiceMail.getFolder());
        } catch(Exception ex) {
            throw new AsteriskVoiceMailException("Failed to lock folder", ex);
        }

        //Lock destination folder
        try {
            AsteriskVoiceMailActionController.lockFolder(destinationFolder);
        } catch(Exception ex) {
            AsteriskVoiceMailActionController.unlockFolder(voiceMail.getFolder());
            throw new AsteriskVoiceMailException("Failed to lock folder", ex);
        }

        int destinationFileNumber = 0;

        if (destinationFolderPath.isDirectory() && destinationFolderPath.canRead()) {
            //Find the the next free file numeric in the destination (or 0 if not files exist)
            Vector<File> entries = new Vector<File>(Arrays.asList(destinationFolderPath.listFiles(
                    new VoiceMailMetaDataFileFilter())));
            Collections.sort(entries, new VoiceMailMetDataFileComparator());

            if (!entries.isEmpty()) {
                File lastFile = entries.get(entries.size() - 1);
                destinationFileNumber = Integer.parseInt(lastFile.getName().replace(
                        "msg", "").replace(".txt", "")) + 1;
            }
        }

        String sourceName = (new File(voiceMail.getFilePath())).getName().replace(".txt", "");
        String destinationName = "msg" + AsteriskVoiceMailActionController.convertIntToVoiceMailFileNumberString(
                destinationFileNumber);

        try {
        //Transfer files
        try {
            AsteriskVoiceMailActionController.transferVoiceMailFilesToFolder(voiceMail.getFolder(),
                    destinationFolder, sourceName, destinationName, copy);
        } catch (IOException ex) {
            throw new AsteriskVoiceMailException(ex);
        }

        //If we haven't copied the message then resort the files
        if ( ! copy) {
            //Reorder source folder
            try {
                AsteriskVoiceMailActionController.reorderFilesInFolder(voiceMail.getFolder());
            } catch (IOException ex) {
                throw new AsteriskVoiceMailException(ex);
            }
        }

        } finally {
        //Unlock source folder
        AsteriskVoiceMailActionController.unlockFolder(voiceMail.getFolder());

        //Unlock destination folder
        AsteriskVoiceMailActionController.unlockFolder(destinationFolder);
        }
    }

    /**
     * Delete voice mail.
     *
     * @param voiceMail the voice mail
     */
    public static void deleteVoiceMail(AsteriskVoiceMail voiceMail) throws AsteriskVoiceMailException {
        logger.debug("Attempting to delete voice mail " +
            "Context: " + voiceMail.getFolder().getVoiceMailBox().getVoiceMailContext().getContext() +
            " Extension: " + voiceMail.getFolder().getVoiceMailBox().getName() +
            " Folder: " + voiceMail.getFolder().getType() +
            " ID:" + voiceMail.getId());

        //Lock folder
        try {
            AsteriskVoiceMailActionController.lockFolder(voiceMail.getFolder());
        } catch(Exception ex) {
            throw new AsteriskVoiceMailException("Failed to lock folder", ex);
        }

        try {
        //Delete files
        try {
            AsteriskVoiceMailActionController.deleteVoiceMailFilesInFolder(
                    voiceMail.getFolder(), (new File(voiceMail.getFilePath())).getName().replace(".txt", ""));
        } catch (IOException ex) {
            throw new AsteriskVoiceMailException(ex);
        }

        //Reorder files
        try {
            AsteriskVoiceMailActionController.reorderFilesInFolder(voiceMail.getFolder());
        } catch (IOException ex) {
            throw new AsteriskVoiceMailException(ex);
        }

        } finally {
        //Unlock folder
        AsteriskVoiceMailActionController.unlockFolder(voiceMail.getFolder());
        }
    }

    /**
     * Transfer voice mail files from one place and put them into a different place on the drive.
     * If copy is true the files will be copied and the original left in place. However if this is false
     * the files will be moved and may not be copied if the destination is on a different drive/partition.
     *
     * @param sourceFolder the source folder
     * @param destinationFolder the destination folder
     * @param sourceName the source name
     * @param destinationName the destination name
     */
    private static void transferVoiceMailFilesToFolder( AsteriskVoiceMailFolder sourceFolder,
                                                        AsteriskVoiceMailFolder destinationFolder,
                                                        String sourceName, String destinationName,
                                                        boolean copy) throws IOException {
        logger.debug("Attempting to move voice mail files " +
            "Source Context: " + sourceFolder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Source Extension: " + sourceFolder.getVoiceMailBox().getName() +
            " Source Folder: " + sourceFolder.getType() +
            " Source Name: " + sourceName +
            " Destination Context: " + destinationFolder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Destination Extension: " + destinationFolder.getVoiceMailBox().getName() +
            " Destination Folder: " + destinationFolder.getType() +
            " Destination Name: " + destinationName);

        // Locate the source and destination based on properties
        File sourceFolderPath = new File(	AsteriskVoiceMailActionController.voiceMailPath +
                                            File.separator +
                                            sourceFolder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                            File.separator +
                                            sourceFolder.getVoiceMailBox().getName() +
                                            File.separator +
                                            Utilities.convertTypeToFolderName(sourceFolder.getType()) +
                                            File.separator);

        File destinationFolderPath = new File(	AsteriskVoiceMailActionController.voiceMailPath +
                                                File.separator +
                                                destinationFolder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                                File.separator +
                                                destinationFolder.getVoiceMailBox().getName() +
                                                File.separator +
                                                Utilities.convertTypeToFolderName(destinationFolder.getType()) +
                                                File.separator);

        //Check paths are okay
        if ((! sourceFolderPath.isDirectory()) ||
            (! destinationFolderPath.isDirectory()) ||
            (! sourceFolderPath.canRead()) ||
            (! destinationFolderPath.canRead())) {
            throw new IOException("Could not move voice mail files to folder. Source and/or destination could not be read.");
        }

        //Loop through each file that has that base name
        File[] entries = sourceFolderPath.listFiles(new FileBaseNameFilter(sourceName));
        for (int i = 0; i < entries.length; i++) {
            String fileName = entries[i].getName();
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            File destinationPath = new File(	destinationFolderPath.getAbsolutePath() + File.separator +
                                                destinationName + "." + ext);

            if (copy) {
                //Only ext of txt we copy and change orig time
                if (ext.equals("txt")) {
                    File tempDestinationPath = new File(	destinationFolderPath.getAbsolutePath() + File.separator +
                                                            destinationName + "." + ext +".temp");

                    AsteriskVoiceMailActionController.copyFile(entries[i], tempDestinationPath, "600");

                    //Read the file in
                    String contents = FileUtils.readFileToString(tempDestinationPath);

                    // Create a Pattern object
                    Pattern regex = Pattern.compile("^origtime\\s*=\\s*[0-9]+$", Pattern.MULTILINE);
                    // Now create matcher object.
                    Matcher regexMatcher = regex.matcher(contents);
                    // Rewrite the time to now
                    contents = regexMatcher.replaceAll("origtime=" + (System.currentTimeMillis() / 1000));

                    //Write the file out
                    FileUtils.writeStringToFile(tempDestinationPath, contents);

                    tempDestinationPath.renameTo(destinationPath);
                } else {
                    AsteriskVoiceMailActionController.copyFile(entries[i], destinationPath, "700");
                }
            } else {
                logger.debug("Moving file to folder. Source:{} Destination:{}", new Object[] {entries[i].getAbsolutePath(), destinationPath.getAbsolutePath()});
                entries[i].renameTo(destinationPath);
            }
        }
    }

    /**
     * Delete voice mail files with the matching base name in the folder.
     *
     * @param folder the folder to delete files in
     * @param name the name
     */
    private static void deleteVoiceMailFilesInFolder(   AsteriskVoiceMailFolder folder,
                                                        String name) throws IOException {
        logger.debug("Attempting to delete voice mail files in folder " +
            "Context: " + folder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Extension: " + folder.getVoiceMailBox().getName() +
            " Folder: " + folder.getType() +
            " Name:" + name);

        // Locate the source based on properties
        File folderPath = new File( AsteriskVoiceMailActionController.voiceMailPath +
                                    File.separator +
                                    folder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                    File.separator +
                                    folder.getVoiceMailBox().getName() +
                                    File.separator +
                                    Utilities.convertTypeToFolderName(folder.getType()) +
                                    File.separator);

        //Check path is okay
        if ((! folderPath.isDirectory()) || (! folderPath.canRead())) {
            throw new IOException("Could not delete voice mail files in folder. Source could not be read.");
        }

        //Loop through each file that has that base name
        File[] entries = folderPath.listFiles(new FileBaseNameFilter(name));
        for (int i = 0; i < entries.length; i++) {
            if (! entries[i].delete()) {
                throw new IOException("Failed to delete file " + entries[i].getAbsolutePath());
            }
        }
    }

    /**
     * Reorder files in a folder conform so that gaps are removed.
     *
     * @param folder the folder
     */
    private static void reorderFilesInFolder(AsteriskVoiceMailFolder folder) throws IOException {
        logger.debug("Attempting to reorder voice mail files in folder " +
            "Context: " + folder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Extension: " + folder.getVoiceMailBox().getName() +
            " Folder: " + folder.getType());

        // Locate the source based on properties
        File folderPath = new File( AsteriskVoiceMailActionController.voiceMailPath +
                                    File.separator +
                                    folder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                    File.separator +
                                    folder.getVoiceMailBox().getName() +
                                    File.separator +
                                    Utilities.convertTypeToFolderName(folder.getType()) +
                                    File.separator);

        //Check path is okay
        if ((! folderPath.isDirectory()) || (! folderPath.canRead())) {
            throw new IOException("Could not reorder voice mail files in folder. Source could not be read.");
        }

        //The number of the expected next file
        int currentNumber = 0;

        //Collect the meta data files in the folder sorted by their number
        Vector<File> entries = new Vector<File>(Arrays.asList(folderPath.listFiles(
                new VoiceMailMetaDataFileFilter())));
        Collections.sort(entries, new VoiceMailMetDataFileComparator());

        Enumeration<File> e = entries.elements();
        while(e.hasMoreElements()) {
            File currentFile = e.nextElement();

            //Get the number of the current file
            int currentFileNumber = Integer.parseInt(currentFile.getName().replace("msg", "").replace(".txt", ""));

            if (currentFileNumber != currentNumber) {
                //Rename the files in this folder
                String oldName = currentFile.getName().replace(".txt", "");
                String newName = "msg" + AsteriskVoiceMailActionController.convertIntToVoiceMailFileNumberString(
                        currentNumber);

                AsteriskVoiceMailActionController.renameVoiceMailFilesInFolder(
                        folder, oldName, newName);
            }

            currentNumber++;
        }
    }

    /**
     * Rename all voice mail files in a folder with a matching name.
     *
     * @param folder the folder
     * @param oldName the old name
     * @param newName the new name
     */
    private static void renameVoiceMailFilesInFolder(   AsteriskVoiceMailFolder folder,
                                                        String oldName, String newName) throws IOException {
        logger.debug("Attempting to rename voice mail files in folder " +
            "Context: " + folder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Extension: " + folder.getVoiceMailBox().getName() +
            " Folder: " + folder.getType() +
            " OldName:" + oldName +
            " NewName:" + newName);

        // Locate the source based on properties
        File folderPath = new File( AsteriskVoiceMailActionController.voiceMailPath +
                                    File.separator +
                                    folder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                    File.separator +
                                    folder.getVoiceMailBox().getName() +
                                    File.separator +
                                    Utilities.convertTypeToFolderName(folder.getType()) +
                                    File.separator);

        //Check path is okay
        if ((! folderPath.isDirectory()) || (! folderPath.canRead())) {
            throw new IOException("Could not rename voice mail files in folder. Source could not be read.");
        }

        //Loop through each file that has that base name
        File[] entries = folderPath.listFiles(new FileBaseNameFilter(oldName));
        for (int i = 0; i < entries.length; i++) {
            String fileName = entries[i].getName();
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            File renamePath = new File(	folderPath.getAbsolutePath() + File.separator +
                                        newName + "." + ext);

            entries[i].renameTo(renamePath);
        }
    }

    /**
     * Lock folder to prevent any race conditions between calling processes.
     */
    private static void lockFolder(AsteriskVoiceMailFolder folder) throws NoSuchAlgorithmException, IOException {
        logger.debug("Attempting to lock folder " +
            "Context: " + folder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Extension: " + folder.getVoiceMailBox().getName() +
            " Folder: " + folder.getType());

        // Locate the source based on properties
        String folderPath = AsteriskVoiceMailActionController.voiceMailPath +
                                    File.separator +
                                    folder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                    File.separator +
                                    folder.getVoiceMailBox().getName() +
                                    File.separator +
                                    Utilities.convertTypeToFolderName(folder.getType()) +
                                    File.separator;

        //Generate a lock file name
        String lockHash = Utilities.MD5((new Date()).toString() + folder.hashCode() + Math.random());

        File lockFile = new File(folderPath + ".lock");
        File tempLockFile = new File(folderPath + ".lock-" + lockHash);
        //If the lock file exists
        if (lockFile.isFile()) {
            throw new IOException("Folder is locked by another process");
        } else {
            //Create a temporary lock file
            if ( ! tempLockFile.createNewFile()) {
                throw new IOException("Could not create temporary lock file. File already exists");
            }
            //Create the lock file atomically
            if ( ! lockFile.createNewFile()) {
                tempLockFile.delete();
                throw new IOException("Could not move lock file into place. File already exists");
            }
            tempLockFile.delete();
        }
    }

    /**
     * Unlocks folder to allow calling processes to access the resource.
     */
    private static void unlockFolder(AsteriskVoiceMailFolder folder) {
        logger.debug("Attempting to unlock folder " +
            "Context: " + folder.getVoiceMailBox().getVoiceMailContext().getContext() +
            " Extension: " + folder.getVoiceMailBox().getName() +
            " Folder: " + folder.getType());

        // Locate the source based on properties
        File lockFile = new File(   AsteriskVoiceMailActionController.voiceMailPath +
                                    File.separator +
                                    folder.getVoiceMailBox().getVoiceMailContext().getContext() +
                                    File.separator +
                                    folder.getVoiceMailBox().getName() +
                                    File.separator +
                                    Utilities.convertTypeToFolderName(folder.getType()) +
                                    File.separator +
                                    ".lock");

        if (lockFile.isFile()) {
            lockFile.delete();
        }
    }

    /**
     * Copy file from one place to another by streaming its contents
     * to the new location. This works across drives and partitions.
     *
     * @param source the source
     * @param destination the destination
     * @param destinationOctalPermissionMask Permissions to give to the file. Only changed on Linux systems
     */
    private static void copyFile(File source, File destination, String destinationOctalPermissionMask) throws IOException {
        logger.debug("Attempting to unlock folder Source:{} Destination:{}", new Object[] {source.getAbsolutePath(), destination.getAbsolutePath()});

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(source), COPY_STREAM_BUFFER_SIZE);
            bos = new BufferedOutputStream(new FileOutputStream(destination), COPY_STREAM_BUFFER_SIZE);

            int c;
            while ((c = bis.read()) != -1) {
               bos.write(c);
            }

            //If Linux then change permissions
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                Runtime.getRuntime().exec("chmod " + destinationOctalPermissionMask + " " +destination.getAbsolutePath());
            }
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ioe) {
                logger.error("Failed to close stream.", ioe);
            }
        }
    }

    /**
     * Convert file (int) to string included zero padding.
     * 
     * @param num the number
     * 
     * @return the string number
     */
    private static String convertIntToVoiceMailFileNumberString(int num) {
        String returnString = String.valueOf(num);
        int padNum = 4 - returnString.length();
        for (int i = 0; i < padNum; i++) {
            returnString = "0" + returnString;
        }
        return returnString;
    }
}
