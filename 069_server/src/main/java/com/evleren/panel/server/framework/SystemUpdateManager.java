/*
 * Coordinates the server's system update. It listens for admin actions and syncs each configured
 * repository's repository.xml into its Repository object. It then records in the shared
 * ModuleUpdateState whether a system repository offers a version newer than the running build.
 * Actions hand work to the helper tasks, which call back into checkForUpdates and use the static
 * download, size, extract and delete helpers while advancing the state. Each Repository object is
 * the lock for reading and writing it, so syncing, checking and downloading of one repository do
 * not interleave. The package-visible logger is shared by those helper classes.
 */
package com.evleren.panel.server.framework;

import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.admin.exception.ModuleException;
import com.evleren.panel.lib.admin.model.Module;
import com.evleren.panel.lib.admin.model.ModuleUpdateState;
import com.evleren.panel.lib.admin.model.Repository;
import com.evleren.panel.lib.admin.model.Resource;
import com.evleren.panel.lib.admin.request.admin.CheckForUpdatesAction;
import com.evleren.panel.lib.admin.request.admin.DownloadSystemUpdateAction;
import com.evleren.panel.lib.admin.request.admin.InstallSystemUpdate;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.license.model.Version;
import com.evleren.panel.lib.util.Constants;
import com.evleren.panel.server.Server;
import com.evleren.panel.server.configuration.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 服务器更新管理
 */
public class SystemUpdateManager implements IRequestListener {

    //日志
    static Logger logger = LoggerFactory.getLogger(SystemUpdateManager.class);

    //是否开始
    private boolean started = false;

    /**
     * 单例实例
     */
    private static SystemUpdateManager instance;

    /**
     * 获取单例
     */
    public static SystemUpdateManager getInstance() {
        // Created on the first call; later calls return that same object.
        if (instance == null)
            instance = new SystemUpdateManager();
        return instance;
    }

    /**
     * 上次检查时间
     */
    private long lastCheckTime = -1;

    public final void start() {
        // Listens for actions sent under the module key, then queues one forced check so update
        // state is filled in soon after startup.
        Server.getServiceContainer().getRequestManager().registerRequestListener("com.evleren.panel.server.module", this);
        Server.getExecutor().execute(new UpdateCheckTask(this));
        started = true;
    }

    public final void stop() {
        // Calling stop before start, or a second time, does nothing.
        if (!started) {
            return;
        }

        started = false;
        // Only the listener is removed; tasks already handed to the executor still run.
        Server.getServiceContainer().getRequestManager().unregisterRequestListener("com.evleren.panel.server.module");
    }

    /**
     * 检查系统更新
     *
     * @param force 是否忽略检查时间间隔限制
     */
    void checkForUpdates(boolean force) {
        logger.debug("Attempting to check for updates");
        // Unless forced, a check is skipped when the previous one began fewer than
        // MAIN_SERVER_UPDATE_CHECK_LIMIT milliseconds ago. A value of -1 means no check yet, so
        // the first unforced call runs. For example, if the limit were 60000, a call 30000 ms
        // after the last would be skipped and one at 61000 ms would proceed.
        if (!force && lastCheckTime != -1 && System.currentTimeMillis() - lastCheckTime < Constants.MAIN_SERVER_UPDATE_CHECK_LIMIT) {
            logger.debug("Blocking update check: Not within time limit.");
            return;
        }

        // The time is stamped before syncing, so a check whose syncs fail still counts toward the
        // interval.
        lastCheckTime = System.currentTimeMillis();

        for (Repository repository : Configuration.getConfigurationModel().getRepositories().values()) {
            try {
                // Each repository is synced on its own; a failure is logged, leaves that
                // repository marked invalid, and the loop moves on.
                syncRepository(repository);
            } catch (Exception e) {
                logger.error("Failed to synchronize repository " + repository.getUrl(), e);
            }

        }

        // 检查系统更新
        for (Repository repository : Configuration.getConfigurationModel().getRepositories().values()) {
            // This second pass reads the system fields only after every sync has finished.
            synchronized (repository) {
                //仓库信息无效则跳过
                if (!repository.isValid())
                    continue;
                //如果是系统更新
                if (repository.isSystem()) {
                    //仅在无更新、有可用更新或出错状态下检查
                    if (!Configuration.getConfigurationModel().getModuleUpdateState().getState()
                            .equals(ModuleUpdateState.State.NONE) &&
                            !Configuration.getConfigurationModel().getModuleUpdateState().getState()
                                    .equals(ModuleUpdateState.State.UPDATE_AVAILABLE) &&
                            !Configuration.getConfigurationModel().getModuleUpdateState().getState()
                                    .equals(ModuleUpdateState.State.ERROR)) {
                        // Any other state, such as DOWNLOADING or READY_FOR_INSTALL, is left alone
                        // so a check cannot overwrite an update in progress.
                        continue;
                    }

                    //如果仓库中有更新的系统版本
                    try {
                        // Each valid system repository in turn sets or resets the choice. A newer
                        // one selects itself, and a later non-newer one sets NONE, so the last
                        // system repository in iteration order decides.
                        if (isNewerSystemVersion(repository)) {
                            logger.debug("System update found version:{}", repository.getSystemVersion());
                            Configuration.getConfigurationModel().getModuleUpdateState()
                                    .setState(ModuleUpdateState.State.UPDATE_AVAILABLE);
                            Configuration.getConfigurationModel().getModuleUpdateState()
                                    .setUpdateVersion(repository.getSystemVersion());
                            Configuration.getConfigurationModel().getModuleUpdateState()
                                    .setUpdateRepository(repository);
                        } else {
                            // Not newer, including an equal version, clears any earlier selection,
                            // also after an ERROR.
                            Configuration.getConfigurationModel().getModuleUpdateState()
                                    .setState(ModuleUpdateState.State.NONE);
                            Configuration.getConfigurationModel().getModuleUpdateState()
                                    .setUpdateVersion(null);
                            Configuration.getConfigurationModel().getModuleUpdateState()
                                    .setUpdateRepository(null);
                        }
                    } catch (ModuleException e) {
                        // A version that fails to parse leaves the state as it was.
                        logger.error("Failed to check repo for system update.", e);
                    }
                }
            }
        }
    }

    /**
     * 获取Archive中所有条目的大小之和
     *
     * @param archivePath archive路径
     */
    static long getArchiveSize(String archivePath) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        ZipInputStream zipInputStream = null;

        long size = 0;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(archivePath));
            zipInputStream = new ZipInputStream(bufferedInputStream);

            ZipEntry zipEntry;
            // Sums the uncompressed sizes of all entries, directory entries included at their
            // reported size.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                long entrySize = zipEntry.getSize();
                // getSize returns -1 when the entry header does not record the size, so the entry
                // is read through to count its bytes. For example, an entry of 100 bytes plus an
                // unknown one that reads 250 bytes gives 350.
                if (entrySize < 0) {
                    entrySize = 0;
                    byte data[] = new byte[Constants.MAIN_SERVER_UPDATE_UNZIP_BUFFER_SIZE];
                    int i;
                    while ((i = zipInputStream.read(data, 0, Constants.MAIN_SERVER_UPDATE_UNZIP_BUFFER_SIZE)) != -1) {
                        entrySize += i;
                    }
                }
                size += entrySize;

            }
        } finally {
            if (zipInputStream != null) {
                // Closing the zip stream also closes the buffered and file streams it wraps.
                zipInputStream.close();
            }
        }

        return size;
    }

    /**
     * 下载文件
     *
     * @param fileURL                  文件URL
     * @param sFile                    文件路径
     * @param moduleUpdateStateHandler 更新状态管理者
     */
    static void downloadFile(String fileURL, String sFile, ModuleUpdateState moduleUpdateStateHandler) throws IOException {
        logger.debug("Downloading file {} from url {}", sFile, fileURL);

        BufferedInputStream in = null;
        FileOutputStream fileout = null;
        try {
            // 获取下载文件的输出流
            URL url = new URL(fileURL);
            in = new BufferedInputStream(url.openStream());
            // The target file is created or truncated; its folder must already exist.
            fileout = new FileOutputStream(sFile);
            //下载文件
            int count;
            byte data[] = new byte[Constants.MAIN_SERVER_UPDATE_DOWNLOAD_BUFFER_SIZE];
            // Bytes are batched and added to workDone about once a second at most. For example,
            // reads of 500, 700 and 300 bytes within one second add nothing until the second
            // passes, then 1500 at once.
            int totalCountDiff = 0;
            long lastTime = System.currentTimeMillis();
            while ((count = in.read(data)) != -1) {
                fileout.write(data, 0, count);
                totalCountDiff += count;
                if (System.currentTimeMillis() - lastTime > 1000) {
                    moduleUpdateStateHandler.setWorkDone(moduleUpdateStateHandler.getWorkDone() + totalCountDiff);
                    lastTime = System.currentTimeMillis();
                    totalCountDiff = 0;
                }
            }
            // Adds the bytes read since the last update, so workDone ends at its starting value
            // plus the full downloaded size.
            moduleUpdateStateHandler.setWorkDone(moduleUpdateStateHandler.getWorkDone() + totalCountDiff);
        } finally {
            if (in != null) {
                in.close();
            }
            if (fileout != null) {
                // The output is flushed and closed even when a read fails, which leaves a partial
                // file.
                fileout.flush();
                fileout.close();
            }

        }
    }

    /**
     * 解压缩zip文件
     *
     * @param source                   源路径
     * @param target                   目标路径
     * @param moduleUpdateStateHandler 更新状态管理者
     */
    static void extractZip(String source, String target, ModuleUpdateState moduleUpdateStateHandler) throws IOException {
        logger.debug("Extracting file {}", source);

        ZipEntry zipEntry;
        File destinationFile;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(source));
            zipInputStream = new ZipInputStream(bufferedInputStream);

            // Canonical paths resolve .. segments and links, so the check below compares real
            // locations.
            String targetPath = new File(target).getCanonicalPath();
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                destinationFile = new File(target, zipEntry.getName());
                String destinationPath = destinationFile.getCanonicalPath();
                // An entry must resolve to the target itself or below it; the separator suffix
                // stops a sibling such as system2 from passing as inside system. For example,
                // target /cfg/update/system and entry ../x resolve to /cfg/update/x, which throws.
                if (!destinationPath.equals(targetPath)
                        && !destinationPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
                }
                // Parent folders are made for every entry, since an archive may list files without
                // separate directory entries.
                destinationFile.getParentFile().mkdirs();
                // Directory entries write no data.
                if (!zipEntry.isDirectory()) {

                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(
                            destinationFile), Constants.MAIN_SERVER_UPDATE_UNZIP_BUFFER_SIZE);
                    byte data[] = new byte[Constants.MAIN_SERVER_UPDATE_UNZIP_BUFFER_SIZE];
                    int i;
                    // Progress is batched per entry as in downloadFile, counted against the total
                    // from getArchiveSize.
                    int totalCountDiff = 0;
                    long lastTime = System.currentTimeMillis();
                    while ((i = zipInputStream.read(data, 0, Constants.MAIN_SERVER_UPDATE_UNZIP_BUFFER_SIZE)) != -1) {
                        bufferedOutputStream.write(data, 0, i);
                        totalCountDiff += i;
                        if (System.currentTimeMillis() - lastTime > 1000) {
                            moduleUpdateStateHandler.setWorkDone(moduleUpdateStateHandler.getWorkDone() + totalCountDiff);
                            lastTime = System.currentTimeMillis();
                            totalCountDiff = 0;
                        }
                    }
                    // Each entry's file is closed before the next entry opens a new stream.
                    bufferedOutputStream.close();
                    moduleUpdateStateHandler.setWorkDone(moduleUpdateStateHandler.getWorkDone() + totalCountDiff);
                }
            }
        } finally {
            // Closes whatever streams were open when extraction stopped, normally or by an
            // exception.
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }

    /**
     * 仓库中的系统版本是否比当前版本新
     */
    private static boolean isNewerSystemVersion(Repository repository) {

        Version version;
        try {
            // A parse failure becomes ModuleException, which is thrown here without a throws
            // clause and so is unchecked; checkForUpdates catches it.
            version = Version.parseVerson(repository.getSystemVersion());
        } catch (Exception e) {
            throw new ModuleException("Failed to parse system version", e);
        }

        boolean isNewerSystemVersion = false;

        // The running build's version from Branding is the baseline.
        Version curVersion = Version.parseVerson(Branding.getVersion());
        // Only a compareTo result below zero, where the running version sorts before the
        // repository's, counts as newer; equal versions give false.
        if (curVersion.compareTo(version) < 0)
            isNewerSystemVersion = true;

        return isNewerSystemVersion;
    }


    /**
     * 同步仓库
     *
     * @param repository 仓库
     */
    private void syncRepository(Repository repository) throws Exception {
        logger.debug("Synchronizing repository {}.", repository.getUrl());

        // Values are parsed into locals and written to the repository only after the whole
        // document has been read, so a bad document changes nothing except the valid flag.
        synchronized (repository) {

            //是否是系统更新发布
            boolean isSystem = false;
            //系统版本
            Version systemVersion = null;
            //版本注视
            String releaseNotesUrl = null;
            //更新注释
            String upgradeNotesUrl = null;
            //变更日志
            String changeLogUrl = null;
            //构建日期
            Date buildDate = null;
            //模块仓库
            Set<Module> moduleRepository = new HashSet<>();
            //资源仓库
            Set<Resource> resourceRepository = new HashSet<>();
            try {
                //仓库URL
                String repositoryURL = repository.getUrl();
                //如果URL最后一个字符不是/
                repositoryURL = repositoryURL.endsWith("/") ? repositoryURL : repositoryURL + "/";
                repositoryURL += "repository.xml";

                //抓取仓库xml
                Document doc = fetchXml(repositoryURL);
                Nodes n;
                //如果有系统信息
                if ((n = doc.query("//Repository/@system")).size() != 0 && n.get(0).getValue().equals("true")) {
                    isSystem = true;
                    //获取系统版本
                    if (((n = doc.query("//Repository/@systemVersion")).size() == 0) || n.get(0).getValue().equals("")) {
                        // A system repository must give a nonempty systemVersion that parses, or
                        // the whole sync fails.
                        throw new ModuleException("Failed to retrieve system version");
                    }
                    try {
                        systemVersion = Version.parseVerson(n.get(0).getValue());
                    } catch (Exception e) {
                        throw new ModuleException("Failed to parse system version", e);
                    }
                    //获取发布说明节点
                    if (((n = doc.query("//Repository/@releaseNotes")).size() != 0) && !n.get(0).getValue().equals("")) {
                        releaseNotesUrl = n.get(0).getValue();
                    }
                    //获取升级记录节点
                    if (((n = doc.query("//Repository/@upgradeNotes")).size() != 0) && !n.get(0).getValue().equals("")) {
                        upgradeNotesUrl = n.get(0).getValue();
                    }
                    //获取变更节点
                    if (((n = doc.query("//Repository/@changeLog")).size() != 0) && !n.get(0).getValue().equals("")) {
                        changeLogUrl = n.get(0).getValue();
                    }
                    //获取构建日期节点
                    if (((n = doc.query("//Repository/@buildDate")).size() != 0) && !n.get(0).getValue().equals("")) {
                        // buildDate must be year, month and day separated by slashes; a
                        // ParseException fails the whole sync.
                        buildDate = new SimpleDateFormat("yyyy/MM/dd").parse(n.get(0).getValue());
                    }
                }
                //获取模块节点
                n = doc.query("//Repository/Modules/Module");
                // Every module needs nonempty name and version attributes; one bad module fails
                // the sync.
                for (int i = 0; i < n.size(); i++) {
                    Module module;
                    Attribute attr;
                    Element element = (Element) n.get(i);
                    if ((attr = element.getAttribute("name")) == null || attr.getValue().equals("")) {
                        throw new ModuleException("Name attribute not found in module definition");
                    }
                    String name = attr.getValue();

                    if ((attr = element.getAttribute("version")) == null || attr.getValue().equals("")) {
                        throw new ModuleException("Version attribute not found in module definition");
                    }
                    String version = attr.getValue();

                    //添加到模块仓库
                    module = new Module();
                    module.setModuleId(name);
                    module.setVersion(version);
                    moduleRepository.add(module);
                }

                //获取资源节点
                n = doc.query("//Repository/Resources/Resource");
                // Resources follow the same rules, with the file attribute becoming the name that
                // the download task appends to the repository URL.
                for (int i = 0; i < n.size(); i++) {
                    Resource resource;
                    Attribute attr;
                    Element element = (Element) n.get(i);
                    //获取文件节点
                    if ((attr = element.getAttribute("file")) == null || attr.getValue().equals("")) {
                        throw new ModuleException("File attribute not found in resource definition");
                    }
                    String name = attr.getValue();

                    //获取版本节点
                    if ((attr = element.getAttribute("version")) == null || attr.getValue().equals("")) {
                        throw new ModuleException("Version attribute not found in resource definition");
                    }
                    String version = attr.getValue();

                    //添加到资源仓库
                    resource = new Resource();
                    resource.setName(name);
                    resource.setVersion(version);
                    resourceRepository.add(resource);
                }
            } catch (Exception e) {
                // An invalid repository is skipped by checkForUpdates and rejected by the download
                // task until a later sync succeeds; the exception goes on to the caller's log.
                repository.setValid(false);
                throw e;
            }

            // Metadata is overwritten for non-system repositories too, which resets the system
            // fields to null.
            repository.setSystem(isSystem);
            repository.setSystemVersion(systemVersion != null ? systemVersion.toString() : null);
            repository.setReleaseNotesURL(releaseNotesUrl);
            repository.setUpgradeNotesURL(upgradeNotesUrl);
            repository.setChangeLogURL(changeLogUrl);
            repository.setBuildDate(buildDate);

            //清空模块仓库
            Collection<Module> tempModuleRepository = repository.getModules().values();
            for (Module module : tempModuleRepository) {
                repository.removeModule(module);
            }
            for (Module module : moduleRepository) {
                repository.addModule(module);
            }

            //清空资源仓库
            Collection<Resource> tempResourceRepository = repository.getResources().values();
            for (Resource resource : tempResourceRepository) {
                repository.removeResource(resource);
            }
            for (Resource resource : resourceRepository) {
                repository.addResource(resource);
            }
            // The repository is marked valid only after every field and collection has been
            // replaced.
            repository.setValid(true);
        }

    }

    /**
     * 抓取xml
     *
     * @param url url
     */
    private static Document fetchXml(String url)
            throws IOException, ParsingException, ParserConfigurationException, SAXException {
        InputStream in = null;
        try {
            //禁用外部实体和外部DTD
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Builder parser = new Builder(reader);
            in = new URL(url).openStream();

            // The stream is closed in finally whether parsing succeeds or throws.
            return parser.build(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * 递归删除文件路径
     *
     * @param sPath 文件路径
     */
    static boolean deleteRecursively(String sPath) {
        // 删除目录及子目录下所有文件
        File dirFile = new File(sPath);
        // Children are deleted depth first so each directory is empty when its own delete runs.
        // Only the top-level delete decides the result, which is false for a path that does not
        // exist.
        if (dirFile.exists()) {
            File files[] = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i].getAbsolutePath());
                } else {
                    files[i].delete();
                }
            }
        }
        return dirFile.delete();
    }

    @Override
    public void handleAction(String clientId, Action action) {
        // Checks and downloads run on the shared executor, while install gets its own thread,
        // which ends the server. A user-requested check uses force false, so it respects the
        // interval limit.
        if (action instanceof CheckForUpdatesAction) {
            Server.getExecutor().execute(new ForcedUpdateCheckTask(this));
        } else if (action instanceof DownloadSystemUpdateAction) {
            Server.getExecutor().execute(new SystemUpdateDownloadTask(this));
        } else if (action instanceof InstallSystemUpdate) {
            new ShutdownRestartThread(this).start();
        } else {
            logger.error("Action is of unknown type");
        }

    }

    @Override
    public Reply handleRequest(String clientId, Request request) {
        // No request types are answered; every request gets null.
        return null;
    }

}
