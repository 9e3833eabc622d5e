/*
 * Turns a list of schedules into Transaction records, one per schedule in list order, then serves
 * them in pages by starting index. A null list leaves the collection empty. A zero start or end
 * time only logs a warning and leaves that field's four bytes zero.
 */
package com.elranix.sog.protocol.glam;

import com.elranix.glam.api.daemon.DSchedule;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionEnum 
{
	private final static Logger logger = LoggerFactory.getLogger(TransactionEnum.class);
	private List<Transaction> transactions = new ArrayList<Transaction>();
	
	public TransactionEnum(final List<DSchedule> schedules)
	{
		Transaction t = null;

		if (schedules != null)
		{
			for (DSchedule sched : schedules)
			{
				t = new Transaction();

				if (logger.isDebugEnabled())
		        	logger.debug("Lock Serial as string: " + String.format("%08X", sched.getLockSerialNo()));
				// Serial and RF id go through the numeric overloads of setLockSerial and
				// setLockRfId, which take the same values the debug lines print as 8 and 10 hex
				// digits.
				t.setLockSerial(sched.getLockSerialNo());

				if (logger.isDebugEnabled())
		        	logger.debug("Lock RF as string: " + String.format("%010X", sched.getLockRfId()));

				t.setLockRfId(sched.getLockRfId());

				if (logger.isDebugEnabled())
		        	logger.debug("Schedule operation:" + sched.getScheduleOperation());

		        t.setLockOperation(sched.getScheduleOperation());

		        if(sched.getTranStart() == 0)
		        {
		        	logger.warn("Start date was NULL.");
		        }
		        else
		        {
		        	t.setStartTime(sched.getTranStart());

			        if (logger.isDebugEnabled())
			        	logger.debug("Start: " + sched.getTranStart());
		        }
		        
		        if(sched.getTransEnd() == 0)
		        {
		        	logger.warn("End date was NULL.");
		        }
		        else
		        {
			        if (logger.isDebugEnabled())
			        	logger.debug("End: " + sched.getTransEnd());
		        
			        t.setEndTime(sched.getTransEnd());
		        }
		        
				transactions.add(t);
			}
		}
	}
	
	public Transaction[] getTransaction(int seq, int NumRecords)
	{
		// A start index at or past the end returns null rather than an empty array.
		if(seq >= transactions.size())
			return null;
		
		// The count is clamped to what remains: with 5 transactions, seq 3 and NumRecords 4, 3+4
		// is not below 5, so size is 5-3 = 2 and records 3 and 4 are copied.
		int size = (seq + NumRecords < transactions.size())?NumRecords:(transactions.size() - seq);
		Transaction[] list = new Transaction[size];

		// toArray copies the whole list on every call; only the Transaction references are shared
		// with this object.
		System.arraycopy(transactions.toArray(), seq, list, 0, size);

		return list;
	}
	
	public int transactionCount()
	{
		return (transactions == null?0:transactions.size());
	}
}
