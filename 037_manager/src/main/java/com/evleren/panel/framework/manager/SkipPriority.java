/*
 * Holds a task priority number and a limit on how many tasks of that priority may run at once.
 * Equality, hashing and ordering use only the priority number. Two instances with the same number
 * but different limits are therefore the same key in a sorted map, and lower numbers sort first.
 */
package com.evleren.panel.framework.manager;

public class SkipPriority implements Comparable<SkipPriority>{
    private Integer priority;
    private int tokensMax;
    
    public SkipPriority(int priority, int tokensMax) {
        this.priority = priority;
        this.tokensMax = tokensMax;
    }
    public Integer getPriority(){return priority;}
    public int getTokensMax(){return tokensMax;}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is 31 plus the priority, for example 51 for priority 20, which stays consistent
        // with equals.
        result = prime * result + priority.intValue();
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SkipPriority other = (SkipPriority) obj;
        if (priority.intValue() != other.priority.intValue())
            return false;
        return true;
    }
    @Override
    public String toString() {
        return "SkipPriority.priority "+priority+" SkipPriority.maxTokens "+ tokensMax;
    }
    @Override
    public int compareTo(SkipPriority o) {
        if (o ==null)
            throw new RuntimeException("Cannot compore SkipPriority with null priority.");
        // A null argument raises a RuntimeException instead of being ordered.
        return this.priority.compareTo(o.getPriority());
    }
    
}
