package com.talrero.lwq.management;

import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;

/**
 * Calculate the average of scalar values taking into account
 * number of call as the same value.
 * <br>Not thread safe except for synchronized operations.
 */
public class LwqScalarAverageMonitor
{
  /** Hold committed average value.*/
  protected double value = 0;
  /** Registry to hold uncommitted values registered using registerUncommittedValue method.*/
  protected ArrayList<Long> uncommittedValueRegistry = new ArrayList<>();
  /** Hold monitor operation availability.*/
  protected boolean enabled = true;
  /** Hold uncommitted average value.*/
  protected double uncommittedValue = 0;
  /** Hold committed number of uncommitted values incrementation.*/
  protected long uncommittedCount = 0;
  /** Hold committed number of values incrementation.*/
  protected long count = 0;
  /** Logger. */
  private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(LwqScalarAverageMonitor.class);


  /**
   * Empty public constructor.
   */
  public LwqScalarAverageMonitor()
  {
    super();
  }

  /**
   * Enable the monitor which is born initially enable.
  */
  public void enable()
  {
    this.enabled = true;
  }

  /**
   * Return average value.
   * @return average value.
   */
  public double getValue()
  {
    return this.value;
  }

  /**
   * Return number of elements taken into account.
   * @return number of elements.
   */
  public long getNumerOfElements()
  {
    return this.count;
  }

  /**
   * Set average value taking into account number of concerned elements. Thread safe.
   * @param _value average value.
   * @param _count number of elements to take into account.
   */
  synchronized public void setValue(double _value, long _count)
  {
    // Replaces both the mean and its weight. Later increments weight this mean by _count.
    this.value = _value;
    this.count = _count;
  }

  /**
   * Include a new scalar value. Thread safe.
   * @param _value new scalar value.
   */
  synchronized public void increment(double _value, long _count)
  {
    // Running weighted mean: the old sum is rebuilt as value*count. Example: value 4 over count 2,
    // then increment(10, 1), gives (8+10)/3 = 6.0.
    double _total = _value * _count;
    double total = this.value * this.count;
    this.count = this.count + _count;
    // The guard returns 0 instead of dividing when the weights add up to zero.
    this.value = this.count == 0 ? 0 : (total + _total) / this.count;
  }

  /**
   * Include multiple new scalar value. Thread safe.
   * @param _values new scalar values.
   */
  synchronized public void increment(long[] _values)
  {
    double _total = 0;
    // Every array element carries a weight of 1.
    int _count = _values.length;
    for (int iii = 0; iii < _count; iii++)
    {
      _total = _total + _values[iii];
    }
    double total = this.value * this.count;
    this.count = this.count + _count;
    this.value = this.count == 0 ? 0 : (total + _total) / this.count;
  }

  /**
   * Excluded an existing scalar value. Thread safe.
   * @param _value excluded value.
   */
  synchronized public void decrement(double _value, long _count)
  {
    // Inverse of increment. Example: 6.0 over 3, then decrement(10, 1), gives (18-10)/2 = 4.0. The
    // value resets to 0 when count reaches zero.
    double _total = _value * _count;
    double total = this.value * this.count;
    this.count = this.count - _count;
    this.value = this.count == 0 ? 0 : (total - _total) / this.count;
  }

  /**
   * Include a new scalar uncommitted value. Thread safe.
   * @param _value new uncommitted scalar value.
   */
  synchronized public void incrementUncommittedValue(double _value, long _count)
  {
    // The same weighted mean, kept apart from value and count. getValue does not see it until
    // commit.
    double _total = _value * _count;
    double total = this.uncommittedValue * this.uncommittedCount;
    this.uncommittedCount = this.uncommittedCount + _count;
    this.uncommittedValue = this.uncommittedCount == 0 ? 0 : (total + _total) / this.uncommittedCount;
  }

  /**
   * Excluded an existing uncommitted scalar value. Thread safe.
   * @param _value excluded uncommitted value.
   */
  synchronized public void decrementUncommittedValue(double _value, long _count)
  {
    double _total = _value * _count;
    double total = this.uncommittedValue * this.uncommittedCount;
    this.uncommittedCount = this.uncommittedCount - _count;
    this.uncommittedValue = this.uncommittedCount == 0 ? 0 : (total - _total) / this.uncommittedCount;
  }

  /**
   * Register a value to be added on uncommitted base.
   * @param _value value to register.
   */
  synchronized public void registerUncommittedValue(long _value)
  {
    // Raw values are held apart from uncommittedValue and uncommittedCount. commit() leaves this
    // registry untouched; only commitRegisteredUncommittedValue, rollback and clear empty it.
    this.uncommittedValueRegistry.add(_value);
  }

  /**
   * Register multiple values to be added on uncommitted base.
   * @param _values values to register.
   */
  public void registerUncommittedValue(long[] _values)
  {
    int length = _values.length;
    for (int iii = 0; iii < length; iii++)
    {
      // Each element takes the lock separately through the synchronized single-value method.
      registerUncommittedValue(_values[iii]);
    }
  }

  /**
   * Commit values registered through registerUncommittedValue: each one is a start time, and what
   * is averaged is the time from it to _value.
   * @param _value commit time, as returned by System.currentTimeMillis.
   */
  public void commitRegisteredUncommittedValue(long _value)
  {
    // The mean of the elapsed times is passed with the number of entries as the weight, since
    // increment multiplies its value by the weight. An empty registry passes a weight of zero, so
    // count is unchanged.
    int length = this.uncommittedValueRegistry.size();
    long total = 0;
    for (int iii = 0; iii < length; iii++)
    {
      total = total + (_value - this.uncommittedValueRegistry.get(iii));
    }
    increment(length == 0 ? 0 : (double)total / length, length);
    // Cleared after folding so the same values are not added twice.
    this.uncommittedValueRegistry.clear();
  }

  /**
   * Commit uncommitted values. Thread safe.
   */
  synchronized public void commit()
  {
    // Merges the pending mean into the committed one by weight. Example: committed 4 over 2 plus
    // pending 10 over 1 gives 6.0 over 3.
    double _total = this.uncommittedValue * this.uncommittedCount;
    double total = this.value * this.count;
    this.count = this.count + this.uncommittedCount;
    this.value = this.count == 0 ? 0 : (total + _total) / this.count;
    // Pending state is reset so a second commit adds nothing.
    this.uncommittedValue = 0;
    this.uncommittedCount = 0;
  }

  /**
   * Rollback uncommitted values. Thread safe.
   */
  synchronized public void rollback()
  {
    // Rollback also drops values registered through registerUncommittedValue.
    this.uncommittedValue = 0;
    this.uncommittedCount = 0;
    this.uncommittedValueRegistry.clear();
  }

  /**
   * Clear all values. Thread safe.
   */
  synchronized public void clear()
  {
    this.value = 0;
    this.count = 0;
    this.uncommittedValue = 0;
    this.uncommittedCount = 0;
    this.uncommittedValueRegistry.clear();
  }
}
