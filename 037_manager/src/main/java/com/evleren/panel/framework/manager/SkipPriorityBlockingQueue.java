/*
 * Queues Runnables by priority and caps how many tasks of each priority may be running at once.
 * Each SkipPriority key maps to its own PriorityBlockingQueue of wrapped tasks and to a Semaphore
 * whose permits are the running limit, and both maps sort keys by ascending number. offer wraps
 * plain Runnables with the default priority and wakes waiters. take picks the first queue that has
 * a waiting task and a free permit, acquires that permit and attaches it to the task, whose run
 * releases it. Scanning, removing and waiting all use this object's monitor.
 */
package com.evleren.panel.framework.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SkipPriorityBlockingQueue implements BlockingQueue<Runnable> {
    private static final long serialVersionUID = -8219628030358019285L;

    private ConcurrentSkipListMap<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>> skipPriorityMap = new ConcurrentSkipListMap<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>>();
    /**
     * Each entry pairs with the key of the same priority in skipPriorityMap.
     */
    private ConcurrentSkipListMap<SkipPriority, Semaphore> tokenMap = new ConcurrentSkipListMap<SkipPriority, Semaphore>();
    private SkipPriority defaultSkipPriority;

    public SkipPriorityBlockingQueue(List<SkipPriority> skipPriorities, SkipPriority defaultSkipPriority) {
        this.defaultSkipPriority = defaultSkipPriority;

        //make sure the defaultSkipPriority belongs in the list
        List<SkipPriority> skipPrioritiesCopy = new ArrayList<SkipPriority>(skipPriorities);
        // contains compares only priority numbers, so a default whose number is already listed is
        // not added again, and the listed entry's limit is the one used. The caller's list is
        // copied first and left unchanged.
        if (!skipPrioritiesCopy.contains(this.defaultSkipPriority))
            skipPrioritiesCopy.add(this.defaultSkipPriority);

        for (SkipPriority sp : skipPrioritiesCopy) {
            skipPriorityMap.put(sp, new PriorityBlockingQueue<SkipPriorityRunnable>());
            // These semaphores are fair and sized from tokensMax. If a priority appears twice in
            // the list, the later put replaces both values, so the last limit wins.
            tokenMap.put(sp, new Semaphore(sp.getTokensMax(), true));
        }
    }

    @Override
    public boolean offer(Runnable r) {
        SkipPriorityRunnable priorityRunable = null;
        if (!(r instanceof SkipPriorityRunnable))
            priorityRunable = new SkipPriorityRunnable(defaultSkipPriority, r);
        else{
            priorityRunable = (SkipPriorityRunnable)r;
        }
        synchronized(this)  {
            // A priority the constructor never saw, such as one from createSkipPriority(15), gets
            // a new queue and a non-fair semaphore. With keys 10, 20 and 30, key 15 is then
            // scanned between 10 and 20.
            if (skipPriorityMap.get(priorityRunable.getSkipPriority()) == null) {
                tokenMap.put(priorityRunable.getSkipPriority(), new Semaphore(priorityRunable.getSkipPriority().getTokensMax()));
                skipPriorityMap.put(priorityRunable.getSkipPriority(), new PriorityBlockingQueue<SkipPriorityRunnable>());
            }
            skipPriorityMap.get(priorityRunable.getSkipPriority()).offer(priorityRunable);
            notifyAll();

        }
        return true;
    }

    /**
     * Returns the head of the first queue, in ascending number order, that has a task and a free
     * permit, or null otherwise. With key 10 holding a task but no permits, and key 20 holding a
     * task with permits, the key 20 task is returned. The inner take cannot block, because every
     * removal happens under this monitor just after peek saw an element.
     */
    private synchronized SkipPriorityRunnable getNextTask() throws InterruptedException {
        Iterator<Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>>> it = skipPriorityMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>> entry = it.next();
            if (entry.getValue().peek() != null && tokenMap.get(entry.getKey()).availablePermits() > 0) {
                return entry.getValue().take();
            }
        }
        return null;
    }

    @Override
    public Runnable take() throws InterruptedException {
        SkipPriorityRunnable task = null;
        synchronized (this) {
            // Loops because wait can return spuriously, or after another taker has already claimed
            // the task that offer announced.
            while (task == null) {
                task = getNextTask();
                if (task == null) {// no runnable task available, just wait
                    wait();
                }
            }
            Semaphore taskSem = tokenMap.get(task.getSkipPriority());
            // Permits are acquired only here under the monitor and are only ever added back, so
            // the free permit that getNextTask saw is still there and this call does not block.
            taskSem.acquire();
            task.setSemaphore(taskSem);
            return task;
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        Iterator<Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>>> it = skipPriorityMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>> entry = it.next();
            if (entry.getValue().peek() != null && tokenMap.get(entry.getKey()).availablePermits() > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized int size() {
        int count = 0;
        for (PriorityBlockingQueue<SkipPriorityRunnable> pbq : skipPriorityMap.values()) {
            count += pbq.size();
        }
        return count;
    }

    @Override
    public synchronized boolean remove(Object o) {
        if (!(o instanceof Runnable))
            return false;

        Iterator<Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>>> it = skipPriorityMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>> entry = it.next();
            Iterator<SkipPriorityRunnable> it2 = entry.getValue().iterator();
            while (it2.hasNext()) {
                SkipPriorityRunnable spr = it2.next();
                // Matches either the wrapper or the Runnable it wraps, so a task can be removed by
                // the object passed to offer. Only the first match is removed.
                if (o.equals(spr) || o.equals(spr.runnable)) {
                    it2.remove();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public synchronized int drainTo(Collection<? super Runnable> c) {
        int count = 0;
        Iterator<Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>>> it = skipPriorityMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>> entry = it.next();
            Iterator<SkipPriorityRunnable> it2 = entry.getValue().iterator();
            while (it2.hasNext()) {
                // Moves the wrappers themselves, not the wrapped Runnables. Their semaphore is
                // still null, so running them later releases no permit.
                c.add(it2.next());
                it2.remove();
                count++;
            }
        }
        return count;
    }
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T[] toArray(T[] a) {
        // With three tasks and an array of length 5, the tasks fill slots 0 to 2 and slot 3
        // becomes null. An array of length 2 is replaced by a new array of the same component type
        // and length 3.
        int size = this.size();
        List<Runnable> tasks = new ArrayList<Runnable>();
        for (Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>> entry : skipPriorityMap.entrySet()) {
            tasks.addAll(entry.getValue());
        }
        Object[] t = tasks.toArray(new Runnable[tasks.size()]);
        if (a.length < size) {
            return (T[]) Arrays.copyOf(t, size(), a.getClass());
        }
        System.arraycopy(t, 0, a, 0, size);
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    @Override
    public Iterator<Runnable> iterator() {
        List<Runnable> tasks = new ArrayList<Runnable>();
        for (Map.Entry<SkipPriority, PriorityBlockingQueue<SkipPriorityRunnable>> entry : skipPriorityMap.entrySet()) {
            tasks.addAll(entry.getValue());
        }
        // The iterator works on a copy of the wrappers, so later changes to the queue do not show
        // up in it; copying here is not done under the monitor.
        return new Itr(tasks.toArray(new Runnable[tasks.size()]));
    }
    
    public SkipPriority createSkipPriority(int priority) {
        // The limit taken from the default only applies if offer has to create a new key. A number
        // already present, such as 10, maps to the existing key and its semaphore.
        return new SkipPriority(priority, this.defaultSkipPriority.getTokensMax());
    }
    
    public Runnable createSkipPriorityRunnable(int priority, Runnable r){
        return new SkipPriorityRunnable(createSkipPriority(priority), r);
    }
    
    /** Snapshot Iterator that works off copy of underlying q array. */
    final class Itr implements Iterator<Runnable> {
        final Runnable[] array; // Array of all elements
        int cursor; // index of next element to return
        int lastRet; // index of last element, or -1 if no such

        Itr(Runnable[] array) {
            lastRet = -1;
            this.array = array;
        }

        public boolean hasNext() {
            if (cursor < array.length) {
                return true;
            }
            return false;
        }

        public Runnable next() {
            if (cursor >= array.length){
                throw new NoSuchElementException();
            }
            lastRet = cursor;
            return array[cursor++];
        }

        public void remove() {
            if (lastRet < 0)
                throw new IllegalStateException();
            // Removes through the outer remove, which drops the first equal task. Resetting
            // lastRet makes a second remove without next throw.
            SkipPriorityBlockingQueue.this.remove(array[lastRet]);
            lastRet = -1;
        }
    }

    /**
     * Wraps a task with its priority, and once take hands it out, with the semaphore whose permit
     * it holds.
     */
    private static class SkipPriorityRunnable implements Runnable, Comparable<SkipPriorityRunnable> {
        private SkipPriority skipPriority;
        private Runnable runnable;
        private Semaphore semaphore;

        public SkipPriorityRunnable(SkipPriority skipPriority, Runnable runnable) {
            this.skipPriority = skipPriority;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // The finally returns the permit even when the wrapped task throws; without it, each
            // failing task would permanently lower the running limit for its priority.
            try {
                runnable.run();
            } finally {
                if (semaphore != null)
                    semaphore.release();
            }
        }

        public SkipPriority getSkipPriority() {
            return skipPriority;
        }

        private void setSemaphore(Semaphore semphore) {
            this.semaphore = semphore;
        }

		@Override
		public int compareTo(SkipPriorityRunnable o) {
			// Every task in one inner queue shares that key's number, so this returns zero there
			// and imposes no order among them.
			return getSkipPriority().getPriority() - o.getSkipPriority().getPriority();
		}
    }

    /** EXCEPTION OR STUBS **/
    //adds via offer
    @Override
    public boolean add(Runnable e) {
    	throw new RuntimeException("Unimplemented method add(Runnable e)");
    }
    @Override
    public void put(Runnable e) throws InterruptedException {
		throw new RuntimeException("Unimplemented method put(Runnable e)");
	}
    @Override
    public boolean offer(Runnable e, long timeout, TimeUnit unit)
            throws InterruptedException {
        throw new RuntimeException("Unimplemented method offer(Runnable e, long timeout, TimeUnit unit)");
    }
    @Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		throw new RuntimeException("Unimplemented method poll(Runnable e, long timeout, TimeUnit unit)");
	}
    @Override
	public int remainingCapacity() {
		throw new RuntimeException("Unimplemented method remainingCapacity()");
	}
    
    @Override
    public Runnable remove() {
        throw new RuntimeException("Unimplemented method remove()");
    }
    @Override
    public Runnable poll() {
        throw new RuntimeException("Unimplemented method poll()");
    }
    @Override
    public Runnable element() {
        throw new RuntimeException("Unimplemented method element()");
    }
    @Override
    public Runnable peek() {
        throw new RuntimeException("Unimplemented method peek()");
    }
    @Override
    public Object[] toArray() {
        throw new RuntimeException("Unimplemented method toArray()");
    }
    @Override
    public boolean contains(Object o) {
        throw new RuntimeException("Unimplemented method contains(object o");
    }
    

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new RuntimeException("Unimplemented method containsAll()");
    }

    @Override
    public boolean addAll(Collection<? extends Runnable> c) {
        throw new RuntimeException("Unimplemented method addAll()");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new RuntimeException("Unimplemented method removeAll()");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new RuntimeException("Unimplemented method retainAll()");
    }

    @Override
    public void clear() {
        throw new RuntimeException("Unimplemented method clear()");
    }

    @Override
    public int drainTo(Collection<? super Runnable> c, int maxElements) {
        throw new RuntimeException("Unimplemented method drainTo<? super Runnable> c, int maxElements)");
    }
}
