package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.freepascal.rtl.TObject;

/** A resource shared by readers and one writer; done ends the caller's read or write. */
public class TElSharedResource extends TObject
{
	protected final ReentrantReadWriteLock FLock = new ReentrantReadWriteLock();

	public void waitToRead()
	{
		FLock.readLock().lock();
	}

	public void waitToWrite()
	{
		FLock.writeLock().lock();
	}

	public void done()
	{
		if (FLock.isWriteLockedByCurrentThread())
			FLock.writeLock().unlock();
		else
			FLock.readLock().unlock();
	}
}
