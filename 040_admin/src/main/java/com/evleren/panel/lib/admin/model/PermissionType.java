/*
 * Describes a kind of permission: its key, group, title key, sort order, the target classes it
 * applies to, and its scope type. Groups are compared and ordered only by sort order.
 */
package com.evleren.panel.lib.admin.model;

import java.util.Set;

public interface PermissionType extends Comparable<PermissionType> {

    static enum Type {
        SELF, OWNED, GENERAL
    }

    public static interface Group extends Comparable<Group> {
        String getTitleI18nKey();

        int getSortOrder();
    }

    public static abstract class BaseGroup implements Group {
        @Override
        public int compareTo(final Group o) {
            // Orders ascending: a group with sort order 1 comes before one with sort order 3,
            // because 1 − 3 is negative.
            return this.getSortOrder() - o.getSortOrder();
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Group)) {
                return false;
            }
            // Two groups count as equal whenever their sort orders match, even if their titles
            // differ; hashCode returns that same number, so the two stay consistent.
            if (this.getSortOrder() == ((Group) obj).getSortOrder()) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.getSortOrder();
        }
    }

    String getKey();

    Group getGroup();

    String getTitleI18nKey();

    int getSortOrder();

    Set<Class<? extends PermissionTarget>> getValidTargets();

    Type getType();
}
