/*
 * Works out which queue alerts reach which users from the shared Asterisk and core configuration
 * models, holding two Guava caches: alert-set id to the ids of users it reaches, and alert id to a
 * built QueueAlert. Reads go from the models through the caches to the result. The update methods
 * do not change the models themselves. They read the cached view, invalidate it, reload from the
 * models as they now stand, and return the difference as the users or alerts a caller must notify.
 * A model change therefore shows in results only once the matching entry is invalidated or evicted
 * under the configured spec.
 */
package com.evleren.panel.server.core.queualerts;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.evleren.panel.lib.admin.asterisk.model.config.AlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.pbx.service.model.queuealerts.QueueAlert;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryQueueAlertsService implements QueueAlertsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryQueueAlertsService.class);

    /**
     * Guava cache spec for queueAlertCache, read once at class load from the queueAlertCacheSpec
     * system property and parsed by CacheBuilder.from, which rejects a malformed spec and so fails
     * construction.
     */
    static final String QUEUE_ALERT_CACHE_SPEC = System.getProperty("queueAlertCacheSpec", "");

    /**
     * Guava cache spec for usersInAlertCfgCache, read once at class load from the
     * userPerAlertSetCacheSpec system property.
     */
    static final String USERS_PER_ALERTSET_CACHE_SPEC = System.getProperty("userPerAlertSetCacheSpec", "");

    /**
     * Alert-set id to the ids of users it reaches, computed by allUsersFor; a missing alert set is
     * cached as Optional.empty because a Guava CacheLoader may not return null.
     */
    private final LoadingCache<String, Optional<Set<String>>> usersInAlertCfgCache;

    /**
     * Alert id to its built QueueAlert, filled on demand by loadQueueAlert rather than by a
     * loader. The key is the alert id only, so the queue set inside an entry is the one computed
     * for the alert-set id that first loaded it.
     */
    private final Cache<String, QueueAlert> queueAlertCache;

    private final AsteriskConfigurationModel asteriskModel;

    private final CoreServerConfigurationModel coreConfigModel;

    public InMemoryQueueAlertsService(CoreServerConfigurationModel coreConfigModel,
            AsteriskConfigurationModel asteriskModel) {
        super();
        LOGGER.info("Constructing InMemoryQueueAlertsService...");
        this.coreConfigModel = coreConfigModel;
        this.asteriskModel = asteriskModel;
        CacheBuilder<Object, Object> usersInalertBuilder = CacheBuilder.from(USERS_PER_ALERTSET_CACHE_SPEC);
        CacheBuilder<Object, Object> queueAlertBuilder = CacheBuilder.from(QUEUE_ALERT_CACHE_SPEC);
        // Stats recording and removal logging are set up only when debug is enabled at
        // construction time, and printChacheStats is reached only from the listener registered
        // here.
        if (LOGGER.isDebugEnabled()) {
            usersInalertBuilder.recordStats();
            queueAlertBuilder.recordStats();
            usersInalertBuilder.removalListener(notification -> {
                LOGGER.trace("evicting from usersInAlertCache AsteriskQueueAlertConfigationId: " + notification.getKey());
                printChacheStats();
            });
            queueAlertBuilder.removalListener(notification -> {
                LOGGER.trace("evicting from usersInAlertCache AsteriskQueueAlertConfigationId: " + notification.getKey());
            });
        }
        usersInAlertCfgCache = usersInalertBuilder.build(new CacheLoader<String, Optional<Set<String>>>() {
            @Override
            public Optional<Set<String>> load(String key) { // no checked exception
                LOGGER.trace("usersInAlertCfgCache: loading UserId set for AsteriskQueueAlertConfiguration with id: " + key);
                // A missing alert set maps to Optional.empty, which is cached too, so a set added
                // to the model later is seen only after this key is invalidated or evicted.
                Optional<AsteriskQueueAlertConfiguration> result = Optional.ofNullable(asteriskModel.getQueueAlerts().get(key));
                return result.map(alertCfg -> allUsersFor(alertCfg));
            }
        });
        queueAlertCache = queueAlertBuilder.build();
    }

    private void printChacheStats() {
        LOGGER.debug("usersInAlertCfgCache: " + usersInAlertCfgCache.stats().toString());
        LOGGER.debug("queueAlertCache: " + queueAlertCache.stats().toString());

    }

    /**
     * Returns a mapper that fetches or builds the cached QueueAlert for one alert. Its queue set
     * comes from lookupQueues for the given alert-set id, and its limits, colour, type and
     * notification flag are copied from the alert.
     */
    private Function<? super AlertConfiguration, ? extends QueueAlert> loadQueueAlert(String queueAlertConfigUUID) {
        return alert -> {
            try {
                return queueAlertCache.get(alert.getId(), () -> {
                    LOGGER.trace("queueAlertCache: loading QueueAlert with id: " + queueAlertConfigUUID);
                    return new QueueAlert(alert.getId(), lookupQueues(queueAlertConfigUUID), alert.isNotification(),
                            alert.getRange().getMax(), alert.getRange().getMin(), alert.getColor(), alert.getType());
                });
            } catch (ExecutionException e) {
                // A failure inside the value loader yields null, which then ends up in whatever
                // set or return value the caller builds.
                return null;
            }
        };
    }

    private Optional<AsteriskQueueAlertConfiguration> loadAsteriskQueueAlertConfig(String queueAlertConfigUUID) {
        return Optional.ofNullable(asteriskModel.getQueueAlerts().get(queueAlertConfigUUID));
    }

    /**
     * Group members minus excluded users, plus included users. The exclusion applies to group
     * members only. Example: group G = {a, b}, excluded = {b}, included = {b, c} gives {a, b, c}.
     */
    private Set<String> allUsersFor(final AsteriskQueueAlertConfiguration targetAlertConfig) {
        final Stream<String> usersInGroups = targetAlertConfig.getIncludedUserGroups().stream().map(userGroupId -> {

            // A group id absent from the core model contributes no users instead of failing.
            UserGroupConfiguration userGroup = coreConfigModel.getUserGroups().get("id", userGroupId);
            Stream<String> empty = Collections.<String>emptySet().stream();
            return userGroup == null ? empty : streamFrom(userGroup.getUsers()).map(u -> u.getId());
        }).flatMap(users -> users.filter(user -> !targetAlertConfig.getExcludedUsers().contains(user)));

        // users in groups + exlude users + users included
        return Stream.concat(usersInGroups, targetAlertConfig.getIncludedUsers().stream()).collect(Collectors.toSet());
    }

    /**
     * Cached user set for an alert set, loading it on first use.
     */
    private Optional<Set<String>> loadUsersForAlertCfg(String queueAlertConfigUUID) {
        try {
            return usersInAlertCfgCache.get(queueAlertConfigUUID);
        } catch (Exception e) {
            LOGGER.warn("Unabled to load users for queueAlertConfig into cache");
            // Any load failure returns a present empty set, whereas a missing alert set returns
            // Optional.empty. Callers that test isPresent treat these two cases differently.
            return Optional.of(Collections.emptySet());
        }
    }

    /**
     * Sequential stream over an IndexedCollection through its spliterator.
     */
    private static <T> Stream<T> streamFrom(IndexedCollection<T> fromIndexCollection) {
        return StreamSupport.stream(fromIndexCollection.spliterator(), false);
    }

    /**
     * Ids of every queue in the Asterisk model whose alert list contains the given alert-set id,
     * scanned fresh on each call.
     */
    private Set<String> lookupQueues(String forAlertConfigUUID) {

        final HashSet<String> result = new HashSet<String>();

        asteriskModel.getQueues().forEach(queue -> {
            if (queue.getAlerts().contains(forAlertConfigUUID)) {
                result.add(queue.getId());
            }
        });

        return result;
    }

    /**
     * Maps each alert of the set through queueAlertCache and collects the results into a set; an
     * alert set absent from the model yields an empty set.
     */
    public Set<QueueAlert> loadAlertSetForConfig(String alertSetDefinitionUUID) {
        final Optional<AsteriskQueueAlertConfiguration> result = loadAsteriskQueueAlertConfig(alertSetDefinitionUUID);

        if (result.isPresent()) {
            return result.get().getAlerts().values().stream().map(loadQueueAlert(alertSetDefinitionUUID))
                    .collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }

    }

    /**
     * Returns the cached QueueAlert for this alert, building it from the given alert only on a
     * cache miss.
     */
    public QueueAlert getAlert(final String alertSetDefinitionUUID, final AlertConfiguration alert) {
        return loadQueueAlert(alertSetDefinitionUUID).apply(alert);
    }

    /**
     * The caller must already have placed the changed alert in the model; this method only
     * refreshes the cache entry and reports who is affected.
     */
    public Set<String> createOrUpdateAlert(String alertSetDefinitionUUID, AlertConfiguration alert) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");
        Preconditions.checkArgument(alert != null, "AlertConfiguration alert  cannot be null");

        // Must be read before the invalidation. On a cache hit it returns the old entry; on a miss
        // it is built from the argument, so before and after then match.
        QueueAlert before = loadQueueAlert(alertSetDefinitionUUID).apply(alert);
        queueAlertCache.invalidate(alert.getId());

        QueueAlert after = loadQueueAlert(alertSetDefinitionUUID).apply(alert);

        // If any of these fields differ, the alert set's users are returned for notification;
        // otherwise the result is an empty set.
        final boolean updated = before.getLowerLimit() != after.getLowerLimit()
                || before.getUpperLimit() != after.getUpperLimit() || before.getTarget() != after.getTarget()
                || before.getVisualClueColor() != after.getVisualClueColor()
                || before.isShowNotification() != after.isShowNotification();

        return updated ? loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet()) : Collections.emptySet();

    }

    /**
     * Matches an alert set whose cached user set contains the user's id; an alert set whose user
     * load failed or is missing never matches.
     */
    private Predicate<AsteriskQueueAlertConfiguration> alertConfigBelongsToUser(UserConfiguration user) {
        return alert -> {
            Optional<Set<String>> alertUsers = loadUsersForAlertCfg(alert.getId());

            if (alert != null && alertUsers.isPresent() && alertUsers.get().contains(user.getId())) {
                return true;
            } else {
                return false;
            }

        };
    }

    /**
     * Unions the alerts of every alert set attached to the queue that reaches the user. An unknown
     * queue or user id gives an empty set rather than an error.
     */
    @Override
    public Set<QueueAlert> getAlertsFor(String queueUUID, String userUUID) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(queueUUID),
                "String queueUUID cannot be null nor the empty string");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userUUID),
                "String userUUID cannot be null nor the empty string");

        AsteriskQueueConfiguration targetQueue = asteriskModel.getQueues().get("id", queueUUID);
        UserConfiguration targetUser = coreConfigModel.getUsers().get("id", userUUID);

        if (targetQueue != null && targetUser != null) {
            // For each queue get the alert config definition of interest for target userUuid
            return targetQueue.getAlerts().stream().map(queueAlertCfgId -> loadAsteriskQueueAlertConfig(queueAlertCfgId))
                    .filter(cfg -> cfg.isPresent() && alertConfigBelongsToUser(targetUser).test(cfg.get())).flatMap(
                            alertConfig -> loadAlertSetForConfig(alertConfig.get().getId()).stream())
                    .collect(Collectors.toSet());

        } else {
            LOGGER.debug("targetQueue == null || targetUser == null returning empty set");
            return Collections.emptySet();
        }

    }

    /**
     * Covers only alert sets that list the group directly, not sets that reach its users by other
     * means. The result is a list, so alerts from several matching sets are concatenated as they
     * come.
     */
    public List<QueueAlert> getAlertsForGroup(final String userGroupCfgUUID) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(userGroupCfgUUID),
                "String userGroupCfgUUID cannot be null not the empty string");

        return asteriskModel.getQueueAlerts().values().stream()
                .filter(alertConfig -> alertConfig.getIncludedUserGroups().contains(userGroupCfgUUID))
                .flatMap(alertConfig -> loadAlertSetForConfig(alertConfig.getId()).stream()).collect(Collectors.toList());
    }

    /**
     * Refreshes queue membership for one alert set and maps each of its users to the refreshed
     * alert set. queueUUID is only validated; the queue list is read from the model through
     * lookupQueues.
     */
    public Map<String, Set<QueueAlert>> bindAlertSetToQueue(String alertSetDefinitionUUID, String queueUUID) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(queueUUID),
                "String queueUUID cannot be null nor the empty string");

        final Map<String, Set<QueueAlert>> result = new HashMap<String, Set<QueueAlert>>();

        // With no users nothing is invalidated and the map is empty. Each user iteration
        // invalidates and rebuilds the same alerts, so every user maps to an equal set.
        loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet()).forEach(userId -> {
            // to reload CacheLoader must see its computation destroyed
            loadAsteriskQueueAlertConfig(alertSetDefinitionUUID).get().getAlerts().forEach((id, alert) -> {
                // Dropping the entry forces loadQueueAlert to rebuild it, which re-runs
                // lookupQueues against the queues as they now stand in the model.
                queueAlertCache.invalidate(id);
            });
            result.put(userId, loadAlertSetForConfig(alertSetDefinitionUUID));
        });
        return result;

    }

    /**
     * Same steps as bindAlertSetToQueue. After the caller has removed the binding from the model,
     * the rebuilt alerts no longer list that queue.
     */
    public Map<String, Set<QueueAlert>> unbindAlertSetAndQueue(String alertSetDefinitionUUID, String queueUUID) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(queueUUID),
                "String queueUUID cannot be null nor the empty string");
        final Map<String, Set<QueueAlert>> result = new HashMap<String, Set<QueueAlert>>();

        // for this alert self-unbind all its users from the computed set.
        loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet()).forEach(userId -> {
            // to reload CacheLoader must see its computation destroyed
            loadAsteriskQueueAlertConfig(alertSetDefinitionUUID).get().getAlerts().forEach((id, alert) -> {
                queueAlertCache.invalidate(id);
            });
            result.put(userId, loadAlertSetForConfig(alertSetDefinitionUUID));
        });

        return result;
    }

    /**
     * Maps each current user to the alert set without invalidating anything, so the alerts come
     * straight from queueAlertCache.
     */
    public Map<String, Set<QueueAlert>> unbindAlertSet(String alertSetDefinitionUUID) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");

        final Map<String, Set<QueueAlert>> result = new HashMap<String, Set<QueueAlert>>();

        // for this alert self-unbind all its users from the computed set.
        loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet())
                .forEach(userId -> result.put(userId, loadAlertSetForConfig(alertSetDefinitionUUID)));

        return result;
    }

    /**
     * Returns the user ids the alert set reaches now but did not before. userGroupUUID is only
     * validated, since the new group must already be in the model.
     */
    public Set<String> addUserGroupToAlertSet(String alertSetDefinitionUUID, String userGroupUUID) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userGroupUUID),
                "String userGroupUUID cannot be null nor the empty string");

        Optional<Set<String>> userGroupBefore = loadUsersForAlertCfg(alertSetDefinitionUUID);

        // The invalidation must come after the before-read; otherwise both reads would see the
        // reloaded set and the difference would always be empty.
        usersInAlertCfgCache.invalidate(alertSetDefinitionUUID);

        // A missing alert set gives an empty result, but the key was invalidated first, so the
        // next read reloads it.
        if (!userGroupBefore.isPresent()) {
            return Collections.emptySet();
        }

        Set<String> userGroupAfter = loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet());

        return userGroupAfter.stream().filter(userId -> !userGroupBefore.get().contains(userId))
                .collect(Collectors.toSet());

    }

    /**
     * Returns the user ids the alert set reached before but no longer reaches, after the group has
     * been removed from the model.
     */
    public Set<String> removeUserGroupfromAlertSet(String alertSetDefinitionUUID, String groupUUID) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupUUID), "String groupUUID cannot be null nor the empty string");

        Optional<Set<String>> userGroupBefore = loadUsersForAlertCfg(alertSetDefinitionUUID);

        usersInAlertCfgCache.invalidate(alertSetDefinitionUUID);

        if (!userGroupBefore.isPresent()) {
            return Collections.emptySet();
        }

        Set<String> userGroupAfter = loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet());

        // Example: before = {a, b, c}, after = {a} gives {b, c}.
        return userGroupBefore.get().stream().filter(userId -> !userGroupAfter.contains(userId)).collect(Collectors.toSet());
    }

    /**
     * Returns the whole alert set if the reloaded user set gained at least one id; otherwise it
     * returns an empty set. userConfigurationId is only validated, so any newly reached user
     * triggers the result.
     */
    public Set<QueueAlert> addUserToAlertSet(String alertSetDefinitionUUID, String userConfigurationId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");

        Preconditions.checkArgument(!Strings.isNullOrEmpty(userConfigurationId),
                "String userConfigurationId cannot be null nor the empty string");

        Optional<Set<String>> userGroupBefore = loadUsersForAlertCfg(alertSetDefinitionUUID);

        usersInAlertCfgCache.invalidate(alertSetDefinitionUUID);

        if (userGroupBefore.isPresent()) {

            final Set<String> userGroupAfter = loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet());

            // findFirst stops at the first gained id, since only whether one exists matters.
            final boolean newUsers = userGroupAfter.stream().filter(userId -> !userGroupBefore.get().contains(userId)).findFirst()
                    .isPresent();

            if (newUsers) {
                return loadAlertSetForConfig(alertSetDefinitionUUID);
            } else {
                return Collections.emptySet();
            }
        } else {
            return Collections.emptySet();
        }

    }

    /**
     * Returns the alert set's current users for notification; the alert is only null-checked, and
     * no cache entry is invalidated.
     */
    public Set<String> addAlertToConfigutation(String alertSetDefinitionUUID, AlertConfiguration alert) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");
        Preconditions.checkArgument(alert != null, "AlertConfiguration alert cannot be null");

        return loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet());
    }

    /**
     * Like addAlertToConfigutation, it returns the current users without touching either cache.
     */
    public Set<String> removeAlertToConfigutation(String alertSetDefinitionUUID, AlertConfiguration alert) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");
        Preconditions.checkArgument(alert != null, "AlertConfiguration alert cannot be null");
        final Set<String> result = loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet());

        return result;
    }

    /**
     * Returns the whole alert set if at least one user id dropped out of the reloaded user set;
     * otherwise it returns an empty set.
     */
    public Set<QueueAlert> removeUserfromAlertSet(String alertSetDefinitionUUID, String userConfigurationId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alertSetDefinitionUUID),
                "String alertSetDefinitionUUID cannot be null nor the empty string");

        Preconditions.checkArgument(!Strings.isNullOrEmpty(userConfigurationId),
                "String userConfigurationId cannot be null nor the empty string");

        Optional<Set<String>> userGroupBefore = loadUsersForAlertCfg(alertSetDefinitionUUID);

        usersInAlertCfgCache.invalidate(alertSetDefinitionUUID);

        if (userGroupBefore.isPresent()) {

            final Set<String> userGroupAfter = loadUsersForAlertCfg(alertSetDefinitionUUID).orElse(Collections.emptySet());

            final boolean newUsers = userGroupBefore.get().stream().filter(userId -> !userGroupAfter.contains(userId)).findFirst()
                    .isPresent();

            if (newUsers) {
                return loadAlertSetForConfig(alertSetDefinitionUUID);
            } else {
                return Collections.emptySet();
            }
        } else {
            return Collections.emptySet();
        }
    }

}
