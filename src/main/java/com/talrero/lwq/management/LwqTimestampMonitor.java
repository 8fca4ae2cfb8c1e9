package com.talrero.lwq.management;

import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

/**
 * Store timestamp.
 * <br>Not thread safe.
 */
public class LwqTimestampMonitor
{
  /** Hold committed timestamp.*/
  protected long value = 0;
  /** Whether the timestamp has to be updated on commit.*/
  protected boolean hasUncommittedValue = false;
  /** Hold monitor operation availability.*/
  protected boolean enabled = true;
  /** Logger. */
  private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(LwqTimestampMonitor.class);


  /**
   * Empty public constructor.
   */
  public LwqTimestampMonitor()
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
   * Return timestamp value.
   * @return timestamp value.
   */
  public long getValue()
  {
    return this.value;
  }

  /**
   * Set timestamp to the current time.
   */
  public void update()
  {
    // Wall-clock milliseconds since the epoch. The value can move backwards if the system clock is
    // adjusted.
    this.value = System.currentTimeMillis();
  }

  /**
   * Set uncommitted value to be performed on commit operation call.
   * @param _value uncommitted timestamp value.
   */
  public void setHasUncommittedValue(boolean _value)
  {
    // Only a flag is set here. The time is taken when commit runs, not when the flag is set.
    this.hasUncommittedValue = _value;
  }

  /**
   * Commit pending change: calls update if an uncommitted value was set,
   * so the timestamp is taken at commit time.
   */
  public void commit()
  {
    if (this.hasUncommittedValue)
    {
      update();
    }
    // The flag is cleared in both cases, so a second commit does not refresh the timestamp.
    this.hasUncommittedValue = false;
  }

  /**
   * Rollback uncommitted values. Just set uncommittedValue to false.
   */
  public void rollback()
  {
    this.hasUncommittedValue = false;
  }

  /**
   * Clear all values and timestamp.
   */
  public void clear()
  {
    this.hasUncommittedValue = false;
    // getValue returns 0 until the next update or a commit with a pending flag.
    this.value = 0;
  }
}
