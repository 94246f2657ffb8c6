package com.evleren.panel.server.request;

import com.evleren.panel.lib.admin.request.support.SupportPackageReply;
import com.evleren.panel.lib.admin.request.support.SupportPackageRequest;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.server.configuration.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Answers a support package request with one zip archive in the support
 * directory of the configuration path. The archive holds what the request's
 * flags ask for: the current log, the archived logs beside it, a thread dump,
 * the databases (the database directories under conf), the environment (system
 * properties, environment variables and the module.xml of each installed
 * module), the configuration (the rest of conf) and the PBX configuration (the
 * asterisk.xml of each core server).
 * </p>
 */
public final class SupportPackageRequestManager implements IRequestListener {

  /**
   * The static application logger to report any errors.
   */
  private static Logger logger = LoggerFactory.getLogger("com.evleren.panel.server.communication.SupportPackageRequestManager");

  @Override
  public void handleAction(String clientId, Action action) {
  }

  @Override
  public Reply handleRequest(String clientId, Request requestMessage) {
    if (!(requestMessage instanceof SupportPackageRequest)) {
      logger.error("Received unknown request " + requestMessage + " from " + clientId);
      return null;
    }
    SupportPackageRequest request = (SupportPackageRequest) requestMessage;
    Path root = Paths.get(Configuration.getConfigPath()).toAbsolutePath().normalize();
    File archive = new File(root.toFile(), "support" + File.separator + "support-package-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");
    try {
      // the files the asked-for flags take; each file under conf belongs to one flag
      List<Path> files = new ArrayList<>();
      Path log = Paths.get(Configuration.getConfigurationModel().getAdministratorServerInstance().getLogPath()).toAbsolutePath().normalize();
      for (Path file : regularFiles(log.getParent())) {
        if (file.equals(log) ? request.isLogs() : request.isArchivedLogs()) {
          files.add(file);
        }
      }
      for (Path file : regularFiles(root.resolve("conf"))) {
        String relative = File.separator + root.relativize(file).toString();
        if (relative.contains(File.separator + "database" + File.separator) ? request.isDatabase()
            : file.getFileName().toString().equals("asterisk.xml") ? request.isPbx() : request.isConfig()) {
          files.add(file);
        }
      }
      for (Path file : request.isEnvironment() ? regularFiles(root.resolve("modules")) : Collections.<Path>emptyList()) {
        if (file.getFileName().toString().equals("module.xml")) {
          files.add(file);
        }
      }
      if (files.isEmpty() && !request.isThread() && !request.isEnvironment()) {
        logger.warn("No data found for the support package requested by " + clientId);
        return new SupportPackageReply(false, null);
      }

      archive.getParentFile().mkdirs();
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
        for (Path file : files) {
          zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
          Files.copy(file, zip);
          zip.closeEntry();
        }
        if (request.isThread()) {
          StringBuilder dump = new StringBuilder();
          for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            dump.append('"').append(thread.getKey().getName()).append("\" ").append(thread.getKey().getState()).append('\n');
            for (StackTraceElement element : thread.getValue()) {
              dump.append("\tat ").append(element).append('\n');
            }
            dump.append('\n');
          }
          addText(zip, "threads.txt", dump);
        }
        if (request.isEnvironment()) {
          StringBuilder environment = new StringBuilder();
          for (Map<?, ?> values : Arrays.<Map<?, ?>>asList(System.getProperties(), System.getenv())) {
            for (Map.Entry<?, ?> value : new TreeMap<Object, Object>(values).entrySet()) {
              environment.append(value.getKey()).append('=').append(value.getValue()).append('\n');
            }
            environment.append('\n');
          }
          addText(zip, "environment.txt", environment);
        }
      }
    } catch (Exception e) {
      logger.error("Failed to create support package " + archive.getAbsolutePath(), e);
      archive.delete();
      return new SupportPackageReply(e);
    }

    logger.info("Created support package " + archive.getAbsolutePath());
    return new SupportPackageReply(true, archive.getAbsolutePath());
  }

  private static List<Path> regularFiles(Path directory) throws IOException {
    if (!Files.isDirectory(directory)) {
      return Collections.emptyList();
    }
    try (Stream<Path> paths = Files.walk(directory)) {
      return paths.filter(Files::isRegularFile).collect(Collectors.toList());
    }
  }

  private static void addText(ZipOutputStream zip, String name, CharSequence text) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

}
