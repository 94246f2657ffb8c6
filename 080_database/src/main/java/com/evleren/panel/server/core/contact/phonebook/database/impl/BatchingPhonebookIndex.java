/*
 * Buffers contact additions, updates and removals in memory and writes them to a Lucene index in
 * batches. A flush runs on a timer set up by start() and also whenever one buffer grows past
 * BATCH_SIZE. FlushJob applies creations, then deletions, then updates. Each step copies and
 * clears its buffer under a lock, writes to Lucene outside it, and queues failed items again for
 * the next flush. The add buffer is guarded by its own monitor, while the delete and update
 * buffers share updateLock. Searches escape query syntax, build a wildcard query limited to one
 * directory, and return the id and directoryId of each hit.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.search.lucene.SearchResult;
import com.evleren.panel.lib.search.lucene.exception.LuceneException;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.server.core.lucene.service.LuceneService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchingPhonebookIndex implements PhonebookIndex {

  /**
   * One flush pass. The order matters: deletions follow creations so a contact added and removed
   * in the same window ends up removed, and updates run last so they can skip ids still waiting to
   * be deleted.
   */
  private static class FlushJob implements Runnable {
    private final BatchingPhonebookIndex indexer;

    public FlushJob(BatchingPhonebookIndex indexer) {
      this.indexer = indexer;
    }

    @Override
    public void run() {
      logger.debug("Flushing...");

      logger.debug(new StringBuilder("Adding ")
          .append(indexer.luceneToIndexSet.size())
          .append(" documents to the index").toString());

      indexer.createIndex();

      logger.debug(new StringBuilder("Removing ")
          .append(indexer.luceneToDeleteSet.size())
          .append(" documents").toString());

      indexer.deleteIndex();

      logger.debug(new StringBuilder("Updating ")
          .append(indexer.luceneToUpdateSet.size())
          .append(" documents").toString());

      indexer.updateIndex();
    }

  }

  /**
   * Read once from system properties. BATCH_SIZE is the pending count that triggers an early
   * flush; FLUSH_INTERVAL is in milliseconds.
   */
  public static final int BATCH_SIZE = Integer.getInteger("phonebookIndexer.batchsize", 50);
  public static final long FLUSH_INTERVAL = Long.getLong("phonebookIndexer.interval", 10000);

  private static final Logger logger = LoggerFactory.getLogger(BatchingPhonebookIndex.class);
  /**
   * Matches Lucene classic-parser operators. "&&" and "||" match only as pairs, so a lone "&" or
   * "|" passes through unescaped.
   */
  private static final Pattern ESCAPE_MATCHER = Pattern.compile("\\+|\\-|\\&\\&|\\|\\||\\!|\\(|\\)|\\{|\\}|\\[|\\]|\\^|\"|\\~|\\*|\\?|\\:|\\\\|\\/");
  /**
   * Joins search terms. composeQuery relies on its length (6) to strip the leading copy.
   */
  private static final String STAR_AND = "* AND ";

  private final LuceneService luceneService;
  private final TaskExecutorService taskExecutorService;
  private final ReentrantLock updateLock = new ReentrantLock();
  private final Set<FullContact> luceneToIndexSet = new HashSet<>();
  private final Set<FullContact> luceneToUpdateSet = new HashSet<>();
  private final Set<Long> luceneToDeleteSet = new HashSet<>();

  public BatchingPhonebookIndex(LuceneService luceneService, TaskExecutorService taskExecutorService) {
    this.luceneService = luceneService;
    this.taskExecutorService = taskExecutorService;
  }

  public void start() {
    try {
      luceneService.createOrOpenIndex("com_evleren_panel_server_core_contact_phonebook_index");
    } catch (IOException | LuceneException e) {
      logger.error("Failed to open the Lucene index.", e);
      // Fatal
      throw new IllegalStateException("Unable to start Phonebook Indexer");
    }

    // Scheduled only after the index opens, with FLUSH_INTERVAL milliseconds given for both timing
    // arguments. If opening fails, the exception above means no job is ever scheduled.
    taskExecutorService.schedule(new FlushJob(this), FLUSH_INTERVAL, FLUSH_INTERVAL, TimeUnit.MILLISECONDS);

  }

  public void stop() {
    try {
      luceneService.closeIndex("com_evleren_panel_server_core_contact_phonebook_index");
    } catch (IOException e) {
      logger.error("Failed to close the Lucene index.", e);
    }

  }

  @Override
  public Set<Long> findAllContactIndexIds() {
    try {
      // Copies the service result into a new HashSet. Read or parse failures become
      // IllegalStateException rather than an empty set.
      return new HashSet<>(luceneService.getIndexedDocumentIds("com_evleren_panel_server_core_contact_phonebook_index"));
    } catch (IOException | ParseException e) {
      logger.error("Error retrieving lucene index: com_evleren_panel_server_core_contact_phonebook_index", e);
      throw new IllegalStateException("No contact index availble");
    }
  }

  @Override
  public void addToIndex(Set<FullContact> contacts) {
    // The monitor on the set itself guards the add buffer, separately from updateLock. flush()
    // only submits a job, so the monitor is not held while Lucene is written.
    synchronized (luceneToIndexSet) {
      luceneToIndexSet.addAll(contacts);

      // Strictly greater than, so with the default 50, the 51st distinct pending contact triggers
      // a flush. Duplicates collapse through FullContact equality and do not count.
      if (luceneToIndexSet.size() > BATCH_SIZE) {
        flush();
      }
    }
  }

  @Override
  public void removeFromIndex(Set<Long> contactsIds) {

    updateLock.lock();

    luceneToDeleteSet.addAll(contactsIds);

    if (luceneToDeleteSet.size() > BATCH_SIZE) {
      flush();
    }

    updateLock.unlock();
  }

  @Override
  public void updateIndex(Set<FullContact> contacts) {
    updateLock.lock();

    luceneToUpdateSet.addAll(contacts);

    if (luceneToUpdateSet.size() > BATCH_SIZE) {
      flush();
    }
    updateLock.unlock();
  }

  /**
   * The id and directoryId fields are exact, stored strings, because searchIndex reads them back
   * from hits and "id" is the key for deletes and updates. The remaining fields are tokenized but
   * not stored. The sorted doc-values copy of name lets results be ordered by name.
   */
  public static Document buildLuceneDocument(FullContact contact) {
    logger.debug("Building lucene document for contactId: {}", contact.getId());

    Document result = new Document();

    result.add(new StringField("id", Long.toString(contact.getId()), Field.Store.YES));
    result.add(new StringField("directoryId", Long.toString(contact.getDirectoryId()), Field.Store.YES));
    result.add(new TextField("name", contact.getName(), Field.Store.NO));
    result.add(new SortedDocValuesField("name", new BytesRef(contact.getName())));
    result.add(new TextField("company", contact.getCompany(), Field.Store.NO));
    result.add(new TextField("jobTitle", Optional.ofNullable(contact.getJobTitle()).orElse(""), Field.Store.NO));

    // One catch-all "content" field joins every label and value with spaces, so a single term can
    // match any part of the contact.
    StringBuilder fullSearchableText = new StringBuilder();
    fullSearchableText.append(contact.getName()).append(" ")
        .append(contact.getCompany()).append(" ")
        .append(contact.getJobTitle()).append(" ");

    contact.getAddresses().forEach(address -> fullSearchableText.append(address.getLabel()).append(" ")
        .append(address.getAddress1()).append(" ")
        .append(address.getAddress2()).append(" ")
        .append(address.getCity()).append(" ")
        .append(address.getState()).append(" ")
        .append(address.getCountry()).append(" ")
        .append(address.getPostalCode()).append(" "));

    contact.getPhoneNumbers().forEach(phoneNumber -> fullSearchableText.append(phoneNumber.getLabel()).append(" ")
        .append(phoneNumber.getNumber()).append(" ")
        .append(phoneNumber.getExtension()).append(" "));

    contact.getEmailAddresses().forEach(emailAddress -> fullSearchableText.append(emailAddress.getLabel()).append(" ")
        .append(emailAddress.geteAddress()).append(" "));

    contact.getImAddresses().forEach(imAddress -> fullSearchableText.append(imAddress.getLabel()).append(" ")
        .append(imAddress.getImAddress()).append(" "));

    contact.getWebsites().forEach(website -> fullSearchableText.append(website.getLabel()).append(" ")
        .append(website.getURL()).append(" "));

    contact.getNotes().forEach(note -> fullSearchableText.append(note.getLabel()).append(" ")
        .append(note.getText()).append(" "));

    contact.getCustomFields().forEach(customField -> fullSearchableText.append(customField.getKey()).append(" ")
        .append(customField.getValue()).append(" "));

    result.add(new TextField("content", fullSearchableText.toString(), Field.Store.NO));

    return result;
  }

  private void createIndex() {
    Set<FullContact> createSnapshot;

    synchronized (luceneToIndexSet) {
      // Copies and clears the buffer under the monitor. Contacts added while indexing runs go into
      // the now-empty set instead of being lost or indexed twice.
      createSnapshot = luceneToIndexSet
          .stream()
          .collect(Collectors.toSet());

      luceneToIndexSet.clear();
    }

    Set<FullContact> redoSet = new HashSet<>();
    if (!createSnapshot.isEmpty()) {
      for (FullContact contact : createSnapshot) {
        try {
          Document doc = buildLuceneDocument(contact);
          luceneService.indexDocument("com_evleren_panel_server_core_contact_phonebook_index", doc);
        } catch (IOException e) {
          redoSet.add(contact);
          logger.error("Failed to index lucene document.", e);
        }
      }

      synchronized (luceneToIndexSet) {
        // Only contacts whose write threw IOException are queued again, to be retried on the next
        // flush.
        luceneToIndexSet.addAll(redoSet);
      }
    }
  }

  public void flush() {
    // Runs asynchronously on the executor, so callers return at once. The job may run alongside
    // the scheduled one, which is why every buffer access is locked.
    taskExecutorService.execute(new FlushJob(this));
  }

  private void deleteIndex() {
    updateLock.lock();
    // Takes the snapshot under updateLock so removeFromIndex and the update step see a consistent
    // set. Deletes then happen without the lock.
    Set<Long> deleteSnapshot = luceneToDeleteSet
        .stream()
        .collect(Collectors.toSet());

    luceneToDeleteSet.clear();

    updateLock.unlock();

    Set<Long> redoSet = new HashSet<>();
    if (!deleteSnapshot.isEmpty()) {
      for (long id : deleteSnapshot) {
        try {
          // Deletes every document whose exact "id" term equals the contact id.
          luceneService.deleteDocument(
              "com_evleren_panel_server_core_contact_phonebook_index",
              "id",
              String.valueOf(id));

        } catch (IOException e) {
          redoSet.add(id);
          logger.error("Failed to delete lucene document.", e);
        }

      }

      updateLock.lock();
      luceneToDeleteSet.addAll(redoSet);
      updateLock.unlock();
    }
  }

  private void updateIndex() {
    updateLock.lock();
    // The delete buffer is copied but not cleared. Because deleteIndex ran first, it now holds
    // only ids queued since then or deletes that failed and were queued again.
    Set<Long> deleteSnapshot = luceneToDeleteSet
        .stream()
        .collect(Collectors.toSet());

    Set<FullContact> updateSnapshot = luceneToUpdateSet
        .stream().collect(Collectors.toSet());

    luceneToUpdateSet.clear();

    updateLock.unlock();

    Set<FullContact> redoSet = new HashSet<>();
    if (!updateSnapshot.isEmpty()) {
      // Skip contacts that are still pending deletion
      updateSnapshot.removeIf(contact -> deleteSnapshot.contains(contact.getId()));

      for (FullContact contact : updateSnapshot) {
        try {
          Document doc = buildLuceneDocument(contact);
          // Replaces the document matching the "id" term with the freshly built one.
          luceneService.updateDocument(
              "com_evleren_panel_server_core_contact_phonebook_index",
              "id",
              Long.toString(contact.getId()),
              doc);

        } catch (IOException e) {
          redoSet.add(contact);
          logger.error("Failed to update lucene document.", e);
        }

      }

      updateLock.lock();
      luceneToUpdateSet.addAll(redoSet);
      updateLock.unlock();
    }
  }

  @Override
  public List<Contact> searchIndex(String query, long directoryId) {

    try {
      logger.trace(new StringBuilder("Orginal query: ")
          .append(query).toString());

      String composedQuery = composeQuery(query, directoryId);
      logger.trace(new StringBuilder("Executing ")
          .append(composedQuery).toString());

      List<SearchResult> results = luceneService.performSearch(
          "com_evleren_panel_server_core_contact_phonebook_index",
          composedQuery,
          "name",
          true);

      logger.trace(new StringBuilder("Found: ")
          .append(results.size()).toString());

      // Hits carry only stored fields, so each returned Contact has just its id and directoryId
      // set.
      return results.stream()
          .map(searchResult -> {
            Contact result = new Contact();
            result.setId(Long.parseLong(searchResult.getFieldMap().get("id")));
            result.setDirectoryId(Long.parseLong(searchResult.getFieldMap().get("directoryId")));
            return result;
          })
          .collect(Collectors.toList());
    } catch (IOException ioe) {
      logger.error("Error communicating with the Lucene server while searching the index", ioe);
      throw new IllegalStateException("Lost connection with lucene");
    } catch (ParseException | InvalidTokenOffsetsException e2) {
      logger.error("Error while searching the index", e2);
    }

    return Collections.emptyList();
  }

  private String composeQuery(String query, long directoryId) {

    // Escape the Special Characters
    Matcher matcher = ESCAPE_MATCHER.matcher(Optional.ofNullable(query).orElse(""));
    StringBuffer escapedQuery = new StringBuffer();
    while (matcher.find()) {
      // "\\" is one backslash in the Java string, written as a literal backslash before each
      // matched operator; quoteReplacement stops appendReplacement treating it as an escape.
      String match = new StringBuilder("\\")
          .append(matcher.group())
          .toString();
      matcher.appendReplacement(escapedQuery, Matcher.quoteReplacement(match));
    }
    matcher.appendTail(escapedQuery);

    // The reduce starts from "", so every term gets the prefix. For "john smith" this yields "*
    // AND john* AND smith".
    String searchTerms = Arrays.asList(escapedQuery.toString().split(" ")).stream()
        .map(s -> s.trim())
        .filter(s -> !s.isEmpty())
        .reduce("", (a, b) -> new StringBuilder(a).append(STAR_AND)
            .append(b).toString());

    String directoryTerm = new StringBuilder("directoryId:").append(directoryId).toString();
    int prefixLength = STAR_AND.length();

    // Tracing directoryId 7 with "john smith": the leading "* AND " is cut to give "john* AND
    // smith", which is wrapped into "directoryId:7 AND *john* AND smith*". A single term "ann"
    // gives "directoryId:7 AND *ann*". An empty or blank query leaves searchTerms at length 0, so
    // only "directoryId:7" remains.
    String searchQuery = new StringBuilder(directoryTerm)
        .append(searchTerms.length() > prefixLength
            ? new StringBuilder(" AND *").append(searchTerms.substring(prefixLength)).append("*").toString() : "")
                .toString();

    return searchQuery;
  }
}
