/*
 * Holds string keys and identifiers for the contact module, plus PropagationStrategy, an immutable
 * value pairing a StrategyType with an assignee UUID. The two constructors split the cases: one
 * builds NOTHING or DELETE with no assignee, the other always builds ASSIGN with a non-null UUID.
 * As a result, getAssignToUserUUID can only return a UUID when the type is ASSIGN.
 */
package com.evleren.panel.lib.contact;

public class ContactConstants {
    public static final String CONTACT_CONFIG_MODULE_NAME = "contacts";
    public static final String USER_PARAM_KEY_CONTACT = "com.evleren.panel.user.param.contact";
    public static final String CONFIG_REQUEST_ID = "com.evleren.panel.server.core.contact.request";

    public static final String PHONEBOOK_RRI_ID = "com.evleren.panel.server.core.contact.phonebook.database.impl.PhonebookEndpointHandler.RRI";

    /**
     * Lucene contact index name.
     */
    public static final String CONTACT_LUCENE_INDEX_NAME = "com_evleren_panel_server_core_contact_phonebook_index";

    public static final String CAN_VIEW = "accessContactWidget";

    public static final String CAN_CREATE = "createPhoneBook";

    public static enum StrategyType {
        NOTHING, DELETE, ASSIGN
    };

    public static class PropagationStrategy {

        private final StrategyType strategy;
        private final String assignToUserUUID;

        /**
         * Accepts only NOTHING or DELETE. Both null and ASSIGN throw IllegalArgumentException, so
         * an ASSIGN strategy can never exist without an assignee.
         */
        public PropagationStrategy(StrategyType strategy) {
            if (strategy == null) {
                throw new IllegalArgumentException("StrategyType strategy cannot be null");
            }
            if (strategy == StrategyType.ASSIGN) {
                throw new IllegalArgumentException(
                        "Use PropagationStrategy(final UserDeletedOption option, final String assignToUserUUID) to contruct a ASSIGNMENT PropagationStrategy");
            }
            this.strategy = strategy;
            // Non-ASSIGN strategies keep a null assignee, which toString prints as "null".
            this.assignToUserUUID = null;
        }

        /**
         * The only way to get an ASSIGN strategy; a null UUID is rejected here.
         */
        public PropagationStrategy(String assignToUserUUID) {
            if (assignToUserUUID == null) {
                throw new IllegalArgumentException("String assignToUserUUID cannot be null");
            }
            this.strategy = StrategyType.ASSIGN;
            this.assignToUserUUID = assignToUserUUID;
        }

        public StrategyType getStrategyType() {
            return strategy;
        }

        /**
         * If this {@link PropagationStrategy} is not an ASSIGN strategy and
         * this method is called a IllegalStateException will be thrown.
         */
        public String getAssignToUserUUID() {
            // Guards the null assignee of NOTHING and DELETE strategies, so callers must check
            // getStrategyType first.
            if (strategy != StrategyType.ASSIGN) {
                throw new IllegalStateException(
                        "This PropagationStrategy is not an ASSIGN strategy and getAssignToUserUUID should not have been called");
            }
            return assignToUserUUID;
        }

        @Override
        public String toString() {
            // For a DELETE strategy this yields "PropagationStrategy [strategy=DELETE,
            // assignToUserUUID=null]".
            return (new StringBuilder()).append("PropagationStrategy [").append("strategy=").append(strategy)
                    .append(", assignToUserUUID=").append(assignToUserUUID).append("]").toString();
        }
    }
}
