package com.talrero.lwq.management;

import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Count class instances which responsible for its disposal.
 * Each time an instance is created, registerInstance should be called
 * with this instance identifier. Each time an instance is deleted, archieveInstance
 * should be called with this instance identifier. If an instance is involved as part of
 * transaction which could be potentially rollbacked, uncommitedArchieveInstance method has to be used.
 * <br>getNumberDuplicateInstances then returns the number
 * of instances which were involved twice or more into archive operation.
 * <br>Not thread safe.
 */
public class LwqInstanceCountMonitor
{
  /** Thread safe will handle instance register and archive*/
  protected Hashtable<Long, Integer> instances = new Hashtable<>();
  /** Hold monitor operation availability.*/
  protected boolean enabled = true;
  /** Hold committed accumulated duplicate instance counter.*/
  protected long accumulatedDuplicateInstanceCount = 0;
  /** Hold committed accumulated total count.*/
  protected long accumulatedTotal = 0;
  /** Hold committed accumulated number of archive operation.*/
  protected long accumulatedCount = 0;
  /** Hold instance ids which have been involved in potentially rollbacked transaction.*/
  protected ArrayList<Long> uncommittedArhieveRegistry = new ArrayList<>();
  /** Logger. */
  private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(LwqInstanceCountMonitor.class);


  /**
   * Default constructor.
   */
  public LwqInstanceCountMonitor()
  {
    super();
  }

  /**
   * Enable this monitor which is enable by defaul.
   */
  public void enable()
  {
    enabled = true;
  }

  /**
   * Return the number of instances which has been archieved more than once.
   * @return the number of instances which has been archieved more than once.
   */
  public long getNumberDuplicateInstances()
  {
    // Starts from ids already archived with a count above 1, then adds live ids registered more
    // than once. Example: 2 archived duplicates plus a live map {5→3, 7→1} returns 3.
    long result = this.accumulatedDuplicateInstanceCount;
    int value;
    Collection<Integer> values = this.instances.values();
    Iterator<Integer> ite = values.iterator();
    while (ite.hasNext())
    {
      // Map values are Integer, unboxed into each registration count.
      value = ite.next();
      if (value > 1)
      {
        result++;
      }
    }
    return result;
  }

  /**
   * Register a new instance identified by its uniqueId.
   * @param _value instance unique identifier.
   */
  public void registerInstance(long _value)
  {
    // Registering an id that is already live increments its counter, so the value is the number of
    // times the id was registered.
    if (this.instances.containsKey(_value))
    {
      int count = this.instances.get(_value);
      this.instances.put(_value, ++count);
    }
    else
    {
      this.instances.put(_value, 1);
    }
  }

  /**
   * Register multiple new instances identified by their uniqueIds
   * @param _values instances unique identifiers.
   */
  public void registerInstance(long[] _values)
  {
    int length = _values.length;
    int count;
    for (int iii = 0; iii < length; iii++)
    {
      // Each occurrence counts, so an array holding the same id twice, such as {4, 4}, leaves 4→2.
      if (this.instances.containsKey(_values[iii]))
      {
        count = this.instances.get(_values[iii]);
        this.instances.put(_values[iii], ++count);
      }
      else
      {
        this.instances.put(_values[iii], 1);
      }
    }
  }

  /**
   * Report to monitor bean, that an instance has been archieved without possibility
   * to be rollbacked. Thread safe.
   * @param _value instance id to be archieved.
   */
  synchronized public void archieveInstance(long _value)
  {
    // Ids that were never registered, or were already archived, are ignored. Archiving an id twice
    // therefore counts it only once.
    if (this.instances.containsKey(_value))
    {
      int count = this.instances.get(_value);
      if (count > 1)
      {
        // Counted once per id, whether its count is 2 or higher.
        this.accumulatedDuplicateInstanceCount++;
      }
      // accumulatedTotal sums the registration counts and accumulatedCount counts the ids.
      // getAverage divides one by the other.
      this.accumulatedTotal += count;
      this.accumulatedCount++;
      // The id is removed after its count is folded in, so it is not counted both in the
      // accumulated fields and in the live map.
      this.instances.remove(_value);
    }
  }

  /**
   * Report to monitor bean, that multiple instances have been archieved without possibility
   * to be rollbacked.
   * @param _values instances id to be archieved.
   */
  public void archieveInstance(long[] _values)
  {
    int length = _values.length;
    for (int iii = 0; iii < length; iii++)
    {
      // Each element takes the lock separately through the synchronized single-id method. No lock
      // is held across the whole loop.
      archieveInstance(_values[iii]);
    }
  }

  /**
   * Report to monitor bean, that an instance has been archieved but can be rollbacked.
   * @param _value instance id to archieve.
   */
  public void uncommitedArchieveInstance(long _value)
  {
    // Only live ids are queued, and the id stays in the map until commit, so it still counts as
    // live. If an id is queued twice, the second archive at commit finds it gone and ignores it.
    if (this.instances.containsKey(_value))
    {
      this.uncommittedArhieveRegistry.add(_value);
    }
  }

  /**
   * Report to monitor bean, that multiple instances has been archieved but can be rollbacked.
   * @param _values instances id to archieve.
   */
  public void uncommitedArchieveInstance(long[] _values)
  {
    int length = _values.length;
    for (int iii = 0; iii < length; iii++)
    {
      if (this.instances.containsKey(_values[iii]))
      {
        this.uncommittedArhieveRegistry.add(_values[iii]);
      }
    }
  }

  /**
   * Clear instances.
   */
  public void clear()
  {
    // Only the map and the duplicate counter are reset. accumulatedTotal, accumulatedCount and the
    // uncommitted registry remain, so getAverage and size still include earlier archived ids.
    this.instances.clear();
    this.accumulatedDuplicateInstanceCount = 0;
  }

  /**
   * Commit uncommitted instance archive operations. Thread safe.
   */
  synchronized public void commit()
  {
    // Queued ids are replayed in insertion order. Any id archived since it was queued is skipped
    // by archieveInstance.
    int length = this.uncommittedArhieveRegistry.size();
    long id;
    for (int iii = 0; iii < length; iii++)
    {
      id = this.uncommittedArhieveRegistry.get(iii);
      archieveInstance(id);
    }
    // The registry is cleared after the replay so a later commit does not archive the same ids
    // again.
    this.uncommittedArhieveRegistry.clear();
  }

  /**
   * Rollback uncommitted instance archive operations.
   */
  public void rollback()
  {
    // Only the queued ids are dropped. Map entries were never removed by
    // uncommitedArchieveInstance, so there is nothing to restore.
    this.uncommittedArhieveRegistry.clear();
  }

  /**
   * Return the average instance count based on accumulated insert/delete operation and current instances map situation.
   * @return the average instance count.
   */
  public double getAverage()
  {
    // Gives the mean registrations per id over archived and live ids. Example: accumulatedTotal 5
    // over accumulatedCount 2, plus a live {9→1}, gives (5+1)/(2+1) = 2.0.
    long total = this.accumulatedTotal;
    int values;
    Collection<Integer> valueSet = this.instances.values();
    Iterator<Integer> ite = valueSet.iterator();
    while (ite.hasNext())
    {
      values = ite.next();
      total = total + values;
    }
    long number = this.accumulatedCount + this.instances.size();
    // The long divisor is widened to double. With no archived and no live ids the average is 0.
    return number == 0 ? 0 : ((double)total / number);
  }

  /**
   * Return the number of archived and current instances.
   * @return the number of archived and current instances.
   */
  public long size()
  {
    // Returns distinct live ids plus counted archive operations, the same divisor getAverage uses.
    return (this.accumulatedCount + this.instances.size());
  }

  /**
   * Return valueObject for this average.
   * @return valueObject for this average.
   */
  public AverageValueObject getAverageCountValueObject()
  {
    // getAverage and size each read the state on their own. No lock spans both calls.
    return new AverageValueObject(getAverage(), size());
  }
}
