package com.talrero.lwq.management;

import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

/**
 * Hold a scalar value together with uncommitted changes to it.
 * <br>Not thread safe.
 */
public class LwqScalarMonitor
{
  /** Hold committed value of the scalar monitor.*/
  protected long value = 0;
  /** Hold uncommitted value of the scalar monitor.*/
  protected long uncommittedValue = 0;
  /** Hold monitor operation availability.*/
  protected boolean enabled = true;
  /** Logger. */
  private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(LwqScalarMonitor.class);


  /**
   * Empty public constructor.
   */
  public LwqScalarMonitor()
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
   * Return committed value.
   * @return committed value.
   */
  public long getValue()
  {
    return this.value;
  }

  /**
   * Set committed value.
   * @param _value new value.
   */
  public void setValue(long _value)
  {
    this.value = _value;
  }

  /**
   * Include a new scalar value.
   * @param _value new scalar value.
   */
  public void increment(long _value)
  {
    // Changes the committed value directly, outside commit and rollback.
    this.value = this.value + _value;
  }

  /**
   * Excluded an existing scalar value.
   * @param _value excluded value.
   */
  public void decrement(long _value)
  {
    this.value = this.value - _value;
  }

  /**
   * Increment monitor with the specified uncommitted value.
   * @param _value uncommitted scalar value.
   */
  public void incrementUncommittedValue(long _value)
  {
    // Pending changes accumulate as one signed delta. getValue excludes it until commit.
    this.uncommittedValue = this.uncommittedValue + _value;
  }

  /**
   * Decrement monitor with the specified uncommitted value.
   * @param _value uncommitted scalar value.
   */
  public void decrementUncommittedValue(long _value)
  {
    this.uncommittedValue = this.uncommittedValue - _value;
  }

  /**
   * Commit uncommitted values.
   */
  public void commit()
  {
    // Applies the net pending delta. Example: +5 then -2 pending commits +3.
    this.value = this.value + this.uncommittedValue;
    // Reset so the next commit does not apply the delta again.
    this.uncommittedValue = 0;
  }

  /**
   * Rollback uncommitted values.
   */
  public void rollback()
  {
    // Only the pending delta is discarded. The committed value is unchanged.
    this.uncommittedValue = 0;
  }

  /**
   * Clear all values.
   */
  public void clear()
  {
    this.uncommittedValue = 0;
    this.value = 0;
  }
}
