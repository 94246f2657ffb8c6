package com.evleren.panel.lib.admin.util;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list where there is guaranteed to be a maximum number of entries.  Adding
 * something that is already present moves it to the end instead of storing it
 * twice.  New things always appended at the end of the list.
 */
public class RecentList<T> extends CopyOnWriteArrayList<T>
{
	/**
	 * The no-argument constructor leaves this at 1, so only the latest entry is kept. With 0,
	 * every new entry is trimmed away straight after its add.
	 */
	private int maxSize = 1;
	private static final long	serialVersionUID	= 1L;

	public RecentList() {
		super();
	}

	public RecentList( int maxSize )
	{
		super();
		this.maxSize = maxSize;
	}
	
	public RecentList( int maxSize, Collection<? extends T> collection )
	{
		// Seeding from a collection or array is refused so the list never holds more than maxSize
		// entries or duplicates.
		throw new UnsupportedOperationException( "Use RecentList(int maxSize)" );
	}
	
	public RecentList( int maxSize, T[] array )
	{
		throw new UnsupportedOperationException( "Use RecentList(int maxSize)" );
	}
	
	public int getMaxSize() {
		return maxSize;
	}
	
	@Override
	public synchronized boolean add(T e)
	{
		// Locking the method keeps concurrent add calls from interleaving this check with the
		// removal and append. The size is unchanged here, so no trim is needed.
		if( this.contains(e) )
		{
			//unsure best course of action here.  may want to trim.
			this.remove(e);
			return super.add(e);
		}
		
		boolean returnVal = super.add(e);
		// Drops the oldest entries from the front. With maxSize 3 and [a,b,c], adding d leaves
		// [b,c,d].
		this.trim();
		
		return returnVal;
	}

	/**
	 * Don't use.
	 */
	@Override
	public void add(int index, T element)
	{
		// Positional and bulk inserts would bypass the duplicate check and the size cap.
		throw new UnsupportedOperationException( "Use add(T e)" );
	}

	/**
	 * Don't use.
	 */
	@Override
	public boolean addAll(Collection<? extends T> c)
	{
		throw new UnsupportedOperationException( "Use add(T e)" );
	}

	/**
	 * Don't use.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends T> c)
	{
		throw new UnsupportedOperationException( "Use add(T e)" );
	}
	
	/**
	 * Don't use.
	 */
	@Override
	public int addAllAbsent(Collection<? extends T> c)
	{
		throw new UnsupportedOperationException( "Use add(T e)" );
	}
	
	/**
	 * Don't use.
	 */
	@Override
	public boolean addIfAbsent(T e)
	{
		throw new UnsupportedOperationException( "Use add(T e)" );
	}

	
	/**
	 * internal trim utility
	 */
	private synchronized void trim()
	{
		int i = this.size() - this.maxSize;
		while( i > 0 )
		{
			this.remove( 0 );	//remove from the front because we append instead of prepend.  This is where we differ from a stack.
			i--;
		}
	}
}
