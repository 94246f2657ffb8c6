/*
 * Serves Desktop Client installer binaries and their version over HTTP, picking the file for the
 * caller's platform from the User-Agent header. loadInstallers builds a fallback map from files
 * packaged in the OSGi bundle, then extracts each .zip archive in an installers directory into a
 * hidden sibling folder and records it as an InstallerPackage in a sorted set. A background
 * DirectoryListener keeps that set in step with the directory by calling loadInstaller and
 * unloadInstaller as archives appear, change or vanish. Request handling reads the set under a
 * fair read/write lock and uses the bundle fallback only when the set is empty.
 */
package com.evleren.panel.client.desktop.resource.servlet;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.evleren.panel.client.desktop.resource.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DesktopInstallerFileServlet serves the Desktop Client installer binaries.
 * 
 * Installer archives dropped into the installers directory are loaded and the
 * newest version is served. The installers packaged with the iSymphony
 * installation are used as a fall back.
 */
public class DesktopInstallerFileServlet extends HttpServlet {
  private static final String README_TXT = "README.txt";
  /**
   * Starts with the separator so it can be appended straight onto a base directory, e.g.
   * "/opt/app" becomes "/opt/app/installers" on Unix.
   */
  private static final String INSTALLER_DIR = new StringBuilder(File.separator).append("installers").toString();
  private static final String LEGACY_INSTALLER_DIR = "installers";
  private static final String PROPERTIES_FILE_NAME = "installer.properties";
  private static final String LEGACY_PROPERTIES_FILE_NAME = "installer.properties";
  private static final String INSTALLER_ARCHIVE_EXT = ".zip";
  private static final long serialVersionUID = 2446875102564730571L;
  
  /** The LOGGER */
  private static final Logger logger = LoggerFactory.getLogger(DesktopInstallerFileServlet.class);
  // The message displayed in the readme file
  private static final String DIRECTORY_WARNING = new StringBuilder()
          .append("This directory should ONLY be used as a drop off location for Desktop Client installer archives.\n")
          .append("Installing new Desktop Client release:\n")
          .append("  - Copy an installer archive into this directory and iSymphony will load the archive\n")
          .append("  - iSymphony will automatically serve the loaded archive that has the newest version\n")
          .append("Uninstalling a Desktop Client release:\n")
          .append("  - Removing an archive form this directory will unload the installers contained in that archive\n")
          .append("\u2002\u2002")
          .append("- iSymphony will automatically fall back to a previous version if available and serve those installers instead\n")
          .append("\n")
          .append("NOTE:\n")
          .append("removing all files in this directry will cause iSymphony to fall back to the installer packaged with the iSymphony installation.\n")
          .append("altering the files in this direcory in any other may prevent iSymphony from serving the desktop client correctly!")
          .toString();
  /**
   * Keys read from installer.properties: "version", a comma-separated "os" list, and for each
   * listed os a key "<os>.ext" naming the installer file suffix.
   */
  private static final String EXTENSION_SUFFIX = ".ext";
  private static final String VERSION = "version";
  private static final String OS = "os";
  
  /**
   * Lowercase keywords matched against the lowercased User-Agent; guessPlatform tests these sets
   * in the order Windows, Linux, Darwin.
   */
  private static final Set<String> WINDOWS_UAGENTS = ImmutableSet.of("windows");
  private static final Set<String> DARWIN_UAGENTS = ImmutableSet.of("mac", "darwin");
  private static final Set<String> LINUX_UAGENTS = ImmutableSet.of("linux", "unix");
  

  
  /**
   * The first matching set wins, so the order of the checks matters: "Mozilla/5.0 (X11; Linux
   * x86_64)" gives LINUX, "Mozilla/5.0 (Macintosh; Intel Mac OS X)" matches "mac" and gives
   * DARWIN, and an agent containing both "windows" and "linux" gives WINDOWS. Anything unmatched
   * falls back to LINUX.
   */
  private static InstallerPackage.Platform guessPlatform(String userAgentString) {
      /* Requests without a User-Agent header get the default platform */
      if (userAgentString == null) {
        return InstallerPackage.Platform.LINUX;
      }
      if (WINDOWS_UAGENTS.stream().anyMatch(keyWord -> userAgentString.toLowerCase().contains(keyWord))) {
        return InstallerPackage.Platform.WINDOWS;
      }
      if (LINUX_UAGENTS.stream().anyMatch(keyWord -> userAgentString.toLowerCase().contains(keyWord))) {
        return InstallerPackage.Platform.LINUX;
      }
      if (DARWIN_UAGENTS.stream().anyMatch(keyWord -> userAgentString.toLowerCase().contains(keyWord))) {
        return InstallerPackage.Platform.DARWIN;
      }
      return InstallerPackage.Platform.LINUX;
  }
  
  
  /**
   * Maps the os names used in installer.properties to platforms; a name not in this map yields a
   * null platform wherever it is looked up.
   */
  private static final ImmutableMap<String, InstallerPackage.Platform> CFG_PLATFORMS = ImmutableMap.of(
          "windows", InstallerPackage.Platform.WINDOWS,
          "mac", InstallerPackage.Platform.DARWIN,
          "linux", InstallerPackage.Platform.LINUX);
  
  /**
   * Guarded by installersLock; written from startup and from the watcher thread, read by request
   * threads, and first() is the package that gets served.
   */
  private final SortedSet<InstallerPackage> installers = new TreeSet<>();
  /**
   * Stays null when the bundle properties are missing or invalid or no packaged file matched;
   * serveInstaller treats null and empty alike.
   */
  private Map<InstallerPackage.Platform, Installer> legacyInstallers = null;
  /**
   * Assigned in loadCurrentInstallers, so destroy relies on loadInstallers having run first.
   */
  private DirectoryListener dirEvents;
  /**
   * Fair mode hands the lock out roughly in arrival order, so a steady stream of download reads
   * cannot starve the watcher thread's writes.
   */
  private final ReadWriteLock installersLock = new ReentrantReadWriteLock(true);
  
  /** 
   * Loads the legacy installers from the bundle and the current installers
   * from the installers directory.
   * @param bundle the iSymphony OSGi bundle.
   */
  public void loadInstallers(Bundle bundle) throws IOException {
    logger.info("Loading installers");
    // The properties are read from the bundle's own installers folder, not from the drop-off
    // directory.
    URL installerPropsUrl = bundle.getResource("/installers/" + LEGACY_PROPERTIES_FILE_NAME);
    if (installerPropsUrl == null) {
      logger.warn("Legacy installer.properties file not found");
    }
    
    // The fallback map is built first; it and the directory packages are independent, and the
    // directory scan also starts the watcher thread.
    this.legacyInstallers = createLegacyInstaller(bundle,
            installerPropsUrl == null ? null : readProperties(installerPropsUrl)).orElse(null);
    loadCurrentInstallers(bundle);
  }
  
  /**
   * Interrupts the watcher thread, whose blocking take() then ends its run loop.
   */
  public void destroy() {
    dirEvents.stop();
  }
  
  /**
   * Fetches the version of the installer for the servlet.
   * @return the version of the newest loaded installer, the legacy installer
   *         version if none is loaded, or "0.0.0" if none is available.
   */
  public String getVersion() {
      // An empty set falls back to the version stored statically by createLegacyInstaller; any
      // NoSuchElementException is logged and answered with "0.0.0".
      try {
        this.installersLock.readLock().lock();
        return installers.size() == 0 ? Installer.getVersion() : this.installers.first().getVersion();
      } catch (NoSuchElementException e) {
        logger.warn("No Desktop Client Installer available: {}", e);
      } finally {
        this.installersLock.readLock().unlock();
      }
      
      return "0.0.0";
  }
  
  /**
   * Paths ending in "latest-version" are answered with the version string of
   * the installer as plain text.
   * 
   * Paths ending in "client" are answered with the installer file for the
   * platform detected from the "User-Agent" header. The binary (mime-type
   * application/octet-stream) is written to the response output stream via
   * {@code Utilities.writeUrl()}.
   * 
   * All other paths get a 404.
   */  
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Only the suffix is tested, so "/desktop/latest-version" and "/anything/client" both match,
    // and a null path info (request to the servlet root) gets the 404.
    String pathInfo = req.getPathInfo();
    /* Handle: .../latest-version */
    if(pathInfo != null && pathInfo.endsWith("latest-version")) {
      serveVersionNumber(req, resp);
      return;
    } 
    /* Handle: .../client */
    
    if(pathInfo != null && pathInfo.endsWith("client")) {
      serveInstaller(req, resp);
      return;
    } 
    
    
    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "404 Not Found");
  }
  
  /**
   * getBytes uses the platform default charset, and the content length is taken from those same
   * bytes so header and body agree.
   */
  private void serveVersionNumber(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    byte[] response = getVersion().getBytes();
    resp.setContentLength(response.length);
    resp.setContentType("text/plain");
    
    OutputStream out = resp.getOutputStream();
    out.write(response);
    out.flush();
  }
  
  private void serveInstaller(HttpServletRequest req, HttpServletResponse resp) throws IOException  {
    logger.debug("Processing desktop installer file request: {}", req);
    // The platform is chosen before any lookup so both the directory packages and the fallback map
    // use the same guess.
    InstallerPackage.Platform platform = guessPlatform(req.getHeader("User-Agent"));
    // The fallback map is used only when no directory package is loaded; a loaded package lacking
    // the requested platform answers 404 rather than falling back.
    if (installers.size() != 0) {
      logger.debug("Attempting to respond to request with installer.");
      /* Try to serve the loaded installer */
      Optional<Path> binary = Optional.empty();
      try {
        // The lock is held only while choosing the path; streaming the file happens after unlock
        // so long downloads do not block reloads.
        this.installersLock.readLock().lock();
        binary = installers.first().getInstallerFor(platform);
      } catch (NoSuchElementException e) {
        logger.error("No Desktop Client Installer available: {}", e);
      } finally {
        this.installersLock.readLock().unlock();
      }
      if (binary.isPresent()) {
        // The record can outlive its file, e.g. when the extracted folder was deleted by hand, so
        // existence is rechecked and a 500 is sent instead of a broken stream.
        if(!binary.get().toFile().exists()) {
          resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                  new StringBuilder("Binaries for the detected (and supported) platform: ")
                  .append(platform)
                  .append(" could not be found (file is missing).").toString());
          return;
        }
        Path installer = binary.get();
        logger.debug("Sending installer file {} for {}",installer.getFileName(), platform);
        
        // Length comes from the file on disk; the fallback branch below sets no length because its
        // data is read from a bundle URL.
        resp.setHeader("Content-Length", String.valueOf(installer.toFile().length()));
        resp.setContentType("application/octet-stream");
        resp.setHeader("Content-Disposition", new StringBuilder("attachment; filename=\"").append(installer.getFileName()).append("\"").toString());
        Utilities.writeUrl(resp, installer.toUri().toURL());
        
      } else {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, 
                new StringBuilder("No Desktop Client Installer available for the deteced platform(")
                .append(platform).append(")").toString());
      }
    } else {
      /* Check if the fall back installer was loaded */
      if(legacyInstallers == null || legacyInstallers.size() == 0) {
        logger.debug("No installers loaded, returning 500.");
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No desktop client installers loaded, check the iSymphony configuration");
        return;
      }
      
      logger.debug("Attempting to respond to request with legacy installer.");
      /* Serve installer from the iSymphony installation */
      Installer installer =legacyInstallers.get(platform);
      if (installer != null) {
        logger.debug("Sending installer file {} for {}",installer.getFilename(), platform);
        resp.setContentType(installer.getMimeType());
        resp.setHeader("Content-Disposition", new StringBuilder("attachment; filename=\"").append(installer.getFilename()).append("\"").toString());
        Utilities.writeUrl(resp, installer.getUrl());
        
      } else {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, 
                new StringBuilder("No Desktop Client Installer available for the deteced platform(")
                .append(platform).append(")").toString());
      }
    }
    
    
  }
  
  /**
   * Resolves the installers directory, creates it if needed, loads every .zip already there,
   * rewrites README.txt, and only then starts watching for changes.
   */
  private void loadCurrentInstallers(Bundle bundle) {
    /* determine if we are in dev mode and in consequence the installation path */
    final boolean devMode = Boolean.parseBoolean(
            System.getProperty("com.evleren.panel.devmode", "false"));

    String bundleLocation = bundle.getLocation();
    
    String installerPath;
    // Dev mode derives the path from the bundle location. Example on Unix:
    // "file:/home/u/./repo/modules/x.jar" has "./" at the '.', plus one lands on the following
    // '/', and cutting up to "modules" leaves "/repo/", giving "/repo/misc-internals/installers".
    // Without "./" the cut starts at index 0; the location must contain "modules" after that
    // point.
    if(devMode) {
        installerPath = new StringBuilder(bundleLocation.substring(
                                          /* get index from last occurrence of ./ */
                                          bundleLocation.lastIndexOf(new StringBuilder(".").append(File.separatorChar).toString()) + 1,
                                          /* get index of occurrence of 'modules' */
                                          bundleLocation.indexOf("modules")))
                .append("misc-internals").append(DesktopInstallerFileServlet.INSTALLER_DIR)
                .toString();
    } else {
        // Outside dev mode the base is the install-path system property, or "." plus a separator
        // when it is unset.
        installerPath =  new StringBuilder(System.getProperty("com.evleren.panel.path.install", new StringBuilder(".").append(File.separator).toString()))
                .append(DesktopInstallerFileServlet.INSTALLER_DIR)
                .toString();
    }
    
    /* Resolve the installers folder */
    Path folder = Paths.get(installerPath);
    /* Create the installers directory if it does not exist */
    if (!folder.toFile().exists()) {
      logger.info("Installers directory does not exist creating dirs");
      folder.toFile().mkdirs();
    }
    
    /* scan for installers to load */
    List<String> fileNames = Arrays.asList(folder.toFile().list());
    
    // Only names ending in ".zip" are loaded at startup; the watcher applies the same filter to
    // later events.
    fileNames.stream().filter(file -> file.endsWith(DesktopInstallerFileServlet.INSTALLER_ARCHIVE_EXT)).forEach((file) -> {
      loadInstaller(folder.resolve(file));
    });
    
    /* Add README.txt to FOLDER */
    File readMe = folder.resolve(DesktopInstallerFileServlet.README_TXT).toFile();
    // PrintWriter truncates an existing README, so it is rewritten with the current text on every
    // start.
    try (PrintWriter writer = new PrintWriter(readMe)) {
      readMe.createNewFile();
      writer.print(DesktopInstallerFileServlet.DIRECTORY_WARNING);
      writer.flush();
    } catch (IOException e) {
      logger.error("Failed to write warning to README.txt", e);
    }
    /* Register and start directory/file watcher */
    dirEvents = new DirectoryListener(folder, this::loadInstaller, this::unloadInstaller);
    dirEvents.start();
  }
  
  /**
   * Extracts one archive and adds its package to the set; also used by the watcher when an archive
   * is created or modified.
   */
  private void loadInstaller( Path installerArchive) {
    logger.info(new StringBuilder("Loading installer from archive: ").append(installerArchive.toString()).toString());
    
    // The target is a dot-prefixed sibling named after the archive up to its first ".zip":
    // "client-2.1.zip" extracts to ".client-2.1". Callers only pass names ending in ".zip", so
    // indexOf is never negative.
    String archiveName = installerArchive.getFileName().toString();
    /* Folder where the unziped installer will be placed */
    final Path targetFolder = installerArchive.getParent().resolve(
            new StringBuilder(".")
                    .append(archiveName.substring(0, archiveName.indexOf(DesktopInstallerFileServlet.INSTALLER_ARCHIVE_EXT)))
                    .toString());
    
    // An existing folder is removed and extracted again, so the archive's current contents are read.
    unloadInstaller(installerArchive);
    // Run even when no record was found, so leftovers from an earlier extraction cannot mix with
    // the new contents.
    deleteDir(targetFolder.toFile());
    unzip(installerArchive.toFile(), targetFolder.toFile());
    
    /* Read properties file from unziped installer */
    Properties properties = readProperties(targetFolder.toFile());
    // Extraction and parsing happen before the lock; only building and inserting the record is
    // done while holding it.
    this.installersLock.writeLock().lock();
    try {
      Optional <InstallerPackage> installer = createInstaller(targetFolder.toFile(), properties).map((i) -> {
        /* set the path of the orginal installer package */
        i.setOrginalPackage(installerArchive);
        return i;
      });
      // TreeSet.add keeps the existing element when one compares equal, so a second archive that
      // compares equal to a loaded one is not added.
      installer.ifPresent((found) -> installers.add(found));
    } finally {
      this.installersLock.writeLock().unlock();
    }
  }
  
  /**
   * Reads and checks the bundle's installer.properties; returns null when version or os is empty
   * or any listed os lacks its ext key.
   */
  private Properties readProperties(URL fileURL)  {
    Properties properties = new Properties();
    try (InputStream input = fileURL.openStream()){             
        // load a properties file
        properties.load(input);
        
        // verify the properties file
        String version = properties.getProperty(DesktopInstallerFileServlet.VERSION);
        if (version == null || version.isEmpty()) {
          logger.warn("The installer.properites file: {} did not contain a version", fileURL);
          return null;
        }
        String os = properties.getProperty(DesktopInstallerFileServlet.OS);
        if (os == null || os.isEmpty()) {
          logger.warn("The installer.properites file: {} did not contain an os", fileURL);
          return null;
        }
        
        // Each comma-separated entry is trimmed before forming its key: os="windows, mac" requires
        // non-empty "windows.ext" and "mac.ext".
        for (String osKey: os.split(",")) {
          String extensionKey = new StringBuilder(osKey.trim()).append(DesktopInstallerFileServlet.EXTENSION_SUFFIX).toString();
          String ext = properties.getProperty(extensionKey);
          if (ext == null || ext.isEmpty()) {
            logger.warn("No valid ext + os pair for listed os: {}", osKey);
            return null;
          }
        }
        
        return properties;

    } catch (IOException ex) {
        logger.warn("File: {} could not be read.", fileURL);
    }
    
    return null;
  }
  
  /**
   * Same checks as the URL variant, applied to installer.properties at the root of an extracted
   * archive folder.
   */
  private Properties readProperties(File installerFolder)  {
    Properties properties = new Properties();
    try (InputStream input = new FileInputStream(new File(installerFolder.getAbsolutePath(), PROPERTIES_FILE_NAME))){             
        // load a properties file
        properties.load(input);
        
        // verify the properties file
        String version = properties.getProperty(DesktopInstallerFileServlet.VERSION);
        if (version == null || version.isEmpty()) {
          logger.warn("The installer.properites file in {} did not contain a version", installerFolder);
          return null;
        }
        String os = properties.getProperty(DesktopInstallerFileServlet.OS);
        if (os == null || os.isEmpty()) {
          logger.warn("The installer.properites file in {} did not contain an os", installerFolder);
          return null;
        }
        
        for (String osKey: os.split(",")) {
          String extensionKey = new StringBuilder(osKey.trim()).append(DesktopInstallerFileServlet.EXTENSION_SUFFIX).toString();
          String ext = properties.getProperty(extensionKey);
          if (ext == null || ext.isEmpty()) {
            logger.warn("No valid ext + os pair for listed os: {}", osKey);
            return null;
          }
        }
        
        return properties;
      
      } catch (IOException ex) {
          logger.warn("An {} file could not be read in installer archive {}", DesktopInstallerFileServlet.PROPERTIES_FILE_NAME, installerFolder);
      }
      
      return null;
  }
  
  /**
   * Extracts by streaming the archive in order; errors are logged rather than thrown, so the
   * caller continues and readProperties decides whether the result is usable.
   */
  private void unzip(File zipFile, File unzipedFolder) {
    unzipedFolder.mkdir();
    try (ZipArchiveInputStream  zipInput = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
        for(ZipArchiveEntry currentEntry = zipInput.getNextZipEntry(); 
                            currentEntry != null; 
                            currentEntry = zipInput.getNextZipEntry()) {
            String zipEntryName = currentEntry.getName();
            File unzipedFile = new File(unzipedFolder.getAbsolutePath(), zipEntryName);
            /* Never write entries outside of the target folder */
            if (!unzipedFile.getCanonicalPath().startsWith(unzipedFolder.getCanonicalPath() + File.separator)) {
                logger.warn("Skipping zip entry {} outside of {}", zipEntryName, unzipedFolder);
                continue;
            }
            if (currentEntry.isDirectory()) {
                unzipedFile.mkdirs();
                continue;
            }
            // Parents are created here because an archive may list a file without a separate entry
            // for its directory.
            unzipedFile.getParentFile().mkdirs();
            try(FileOutputStream outPut = new FileOutputStream(unzipedFile)) {
                // The stream yields only the current entry's data, so this copies exactly one file
                // before the next getNextZipEntry.
                IOUtils.copy(zipInput, outPut);
            }
        }
    } catch (FileNotFoundException ex) {
        logger.warn("The file {} could not be found and was not unziped", zipFile, ex);
    } catch (IOException ex) {
        logger.warn("There was a problem unzipping {}", zipFile, ex);
    }
  }
  
  /**
   * Finds the package whose original archive path equals the given path, deletes its extracted
   * folder and drops it from the set; an unknown path changes nothing.
   */
  private void unloadInstaller( Path installer) {
    logger.info(new StringBuilder("Removing installer package: ").append(installer).toString());
    this.installersLock.writeLock().lock();
    try {
      /* Find the record */
      Optional<InstallerPackage> record = installers.stream().filter((i) -> {
          // Path equality holds because both the startup scan and the watcher resolve names
          // against the same installers folder.
          return i.getOrginalPackage().equals(installer);
      }).findFirst();
      
      record.ifPresent((r) -> {
        /* Remove installer from file system */
        deleteDir(r.getPackageDirectory().toFile());
        /* Remove installer from queue */
        logger.info(installers.remove(r) ? "Installer removed" : "not removed");
      });
    } finally {
      this.installersLock.writeLock().unlock();
    }
  }
  
  /**
   * Builds a platform-to-file map from bundle entries under "/installers", matching each listed os
   * by its ext suffix; the first matching entry with a non-null URL is taken.
   */
  private Optional <Map <InstallerPackage.Platform, Installer>> createLegacyInstaller(Bundle bundle, Properties properties) {
    if (properties == null) {
      logger.warn("Properties null - Can't create installer package.");
      return Optional.empty();
    }
    Map <InstallerPackage.Platform, Installer> legacyInstallers = new HashMap<>();
    for (String osKey: properties.get("os").toString().split(",")) {
      osKey = osKey.trim();
      // An os name not in CFG_PLATFORMS gives a null platform, which HashMap accepts as a key.
      InstallerPackage.Platform os = DesktopInstallerFileServlet.CFG_PLATFORMS.get(osKey);
      String ext = properties.getProperty(new StringBuilder(osKey).append(".ext").toString());
      URL url = null;
      Installer installer = null;
      for (String path : Collections.list(bundle.getEntryPaths("/installers"))) {
        if (path.endsWith(ext)) {
          url = bundle.getEntry(path);
          if (url != null) {
            installer = new Installer(url, url.getFile(), "application/octet-stream");
            break;
          }
          logger.warn("URL was null for path {} when attempting to create legacy installer for OS: {}, Ext: {}.",
                  path, os, ext);
        }
      }
      
      if (installer == null) {
        logger.debug("Installer not found for the {} operating system", os);
      } else {
        legacyInstallers.put(os, new Installer(url, url.getFile(), "application/octet-stream"));
      }
    }
    // The static version is set only when at least one packaged file was found, so
    // Installer.getVersion stays untouched otherwise.
    if(legacyInstallers.size() > 0) {
      Installer.setVersion(properties.get("version").toString());
    }
    
    return legacyInstallers.size() == 0 ? Optional.empty() : Optional.of(legacyInstallers);
  }
  
  /**
   * Builds a package from an extracted folder, assigning each listed platform the first file whose
   * name ends with that platform's ext.
   */
  private Optional <InstallerPackage> createInstaller(File installerFolder, Properties properties) {
    if (installerFolder == null || properties == null) {
      logger.warn(new StringBuilder("Can't create installer package from installerArchive: ").append(installerFolder).toString());
      return Optional.empty();
    }
    InstallerPackage result = new InstallerPackage(installerFolder.toPath(), properties.get(DesktopInstallerFileServlet.VERSION).toString());
    for (String osKey: properties.get(DesktopInstallerFileServlet.OS).toString().split(",")) {
      osKey = osKey.trim();
      InstallerPackage.Platform os = CFG_PLATFORMS.get(osKey);
      String ext = properties.getProperty(new StringBuilder(osKey).append(
              DesktopInstallerFileServlet.EXTENSION_SUFFIX).toString());
      /* The file name check should match files with the extention */
      String osInstaller[] = installerFolder.list((dir, name) -> {
          return name.endsWith(ext);
      });
      if (osInstaller.length == 0) {
        logger.warn("Installer not found for the {} operating system", os);
      } else {
        // File.list returns names in no guaranteed order, so with duplicates the chosen file can
        // vary; the duplicate is only logged.
        result.addPlatformInstaller(os, osInstaller[0]);
        if(osInstaller.length > 1) {
          logger.warn("There was a duplicate {} file found while loading the desktop client installers", ext);
        }
      }
    }

    // A package without any platform file is discarded, so every package in the set can serve at
    // least one platform.
    return result.installerCount() == 0 ? Optional.empty() : Optional.of(result);
  }
  
  /**
   * Children are removed before the directory because File.delete fails on a non-empty directory;
   * a missing directory is a no-op.
   */
  private void deleteDir(File directory) {
    if (!directory.exists()){ 
      return;
    }
    File[] files = directory.listFiles();
    for(int i = 0; i < files.length; i++) {
      // A symbolic link to a directory is deleted as a link and not descended into, so files
      // outside the tree are left alone.
      if(files[i].isDirectory() && !Files.isSymbolicLink(files[i].toPath())) {
        deleteDir(files[i]);
      } else {
        files[i].delete();
      }
    }
    directory.delete();
  }
  
  /**
   * Watches the installers directory on its own thread and turns create, delete and modify events
   * for .zip files into the add and remove callbacks.
   */
  private static class DirectoryListener implements Runnable {
    private final Path installersDir;
    private final Consumer<Path> installerAdded;
    private final Consumer<Path> installerRemoved;
    private volatile Thread thread =null;
    
    public DirectoryListener(Path path, Consumer<Path> insatllerAdded, Consumer<Path> installerRemoved) {
      logger.debug(new StringBuilder("Creating DirectoryListener for path; ").append(path.toString()).toString());
      this.installersDir = path;
      this.installerAdded = insatllerAdded;
      this.installerRemoved = installerRemoved;
    }
    
    /**
     * Synchronized with the null check so repeated calls start at most one thread.
     */
    public synchronized void start() {
      if(thread == null) {
        logger.info(new StringBuilder("Starting watch service for").append(this.installersDir.getFileName()).toString());
        thread = new Thread(this);
        thread.start();
      }
    }
    
    public synchronized void stop() {
      if(thread != null) {
        logger.info(new StringBuilder("Stopping watch service for").append(this.installersDir.getFileName()).toString());
        thread.interrupt();
      }
    }
    
    /**
     * Opening as a ZipFile reads the archive's central directory, which a partly copied file
     * usually lacks; such a file is skipped and picked up by a later modify event.
     */
    private boolean isComplete( File file) {
      try (ZipFile zipfile = new ZipFile(file)) {
        return true;
      } catch (IOException e){ 
        return false;
      }
    }
    
    /**
     * A modify event for a file that no longer exists is treated as a removal; an existing,
     * readable archive is reloaded, which replaces its old record.
     */
    private void handleUpdate( Path filePath) {
      File file = filePath.toFile();
      if(!file.exists()) {
        installerRemoved.accept(filePath);
      } else {
        if(isComplete(file)) {
          installerAdded.accept(filePath);
        }
      }
    }
    
    private void handleDelete( Path filePath) {
      filePath.toFile();
      installerRemoved.accept(filePath);
    }
    
    /**
     * A create event is acted on only when the file is writable and opens as a complete archive;
     * otherwise a later modify event triggers the load.
     */
    private void handleCreate( Path filePath) {
      File file = filePath.toFile();
      if(file.canWrite()) {
        if(isComplete(file)) {
          installerAdded.accept(filePath);
        }
      }
    }

    @Override
    public void run() {
      // The watch service is closed by try-with-resources when the loop ends, whether by
      // interrupt, an invalid key or an I/O failure.
      try (final WatchService watcher = FileSystems.getDefault().newWatchService()) {
        this.installersDir.register(watcher, 
                StandardWatchEventKinds.ENTRY_CREATE, 
                StandardWatchEventKinds.ENTRY_DELETE, 
                StandardWatchEventKinds.ENTRY_MODIFY);
        logger.info(new StringBuilder("Watch Service registered for dir: ").append(this.installersDir.getFileName()).toString());
        while (true) {
          WatchKey key;
          try {
             // Blocks until events arrive; stop() interrupts this wait, and returning here ends
             // the thread.
             key = watcher.take();
          } catch (InterruptedException ex) {
             return;
          }

          for (WatchEvent<?> event : key.pollEvents()) {
            try {
              final WatchEvent.Kind<?> kind = event.kind();
              @SuppressWarnings("unchecked")
              final WatchEvent<Path> ev = (WatchEvent<Path>) event;
              // The event context is a name relative to the watched directory, so it is resolved
              // to the same form of path loadInstaller recorded.
              final Path file = this.installersDir.resolve(ev.context());
              logger.debug(new StringBuilder(kind.name()).append(": ").append(file).toString());

              if (file.toFile().getName().endsWith(DesktopInstallerFileServlet.INSTALLER_ARCHIVE_EXT)) {
                if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
                  handleCreate(file);
                } else if (kind.equals(StandardWatchEventKinds.ENTRY_DELETE)) {
                  handleDelete(file);
                } else {
                  handleUpdate(file);
                }
              }
            } catch (ClassCastException | InvalidPathException | UnsupportedOperationException e) {
              logger.warn("Exception while handeling file change event", e);
            }
          }

          // The key must be reset to receive further events; false means the directory can no
          // longer be watched, e.g. it was deleted, and the thread stops.
          boolean valid = key.reset();
          if (!valid) {
            logger.error(new StringBuilder("Failed to get watch key for directory ").append(this.installersDir.toString()).toString());
            break;
          }
        }
      } catch (IOException ex) {
        logger.error(new StringBuilder("Failed to start watch service for").append(this.installersDir.toString()).toString(), ex);
      }
    }
  }
}
