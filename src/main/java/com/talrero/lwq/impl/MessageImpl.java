package com.talrero.lwq.impl;

import com.talrero.lwq.Envelope;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Message implementation.
 */
public class MessageImpl implements Message
{
    /**
     * The serialized form is versioned by this constant; change it only when previously serialized
     * messages must no longer be readable.
     */
    static final long serialVersionUID = -9176109668070664525L;
    
    /** Unique message ID. */
    private long messageId;

    /** Message priority. */
    private int priority = 4;
                
    /** Insertion timestamp. */
    private Calendar insertionTimestamp;
    
    /** Expiration timestamp. */
    private Calendar expiration;

    /** Total number of time this message has been delivered. */
    private int deliveryCount = 0;

    /** Last delivery timestamp. */
    private Calendar lastDeliveryTimestamp;

    /** Order of delivery. */
    private long messageOrder;

    /** Application context message id.
     *  Application is responsible to keep this id unique and in synch with queue. 
     */
    private String appMsgId;

    /** Message body. */
    private Serializable body;
    
    /** Keeps reference to the message envelope. */
    private EnvelopeImpl envelope;

    /**
     * Static, so the logger is not written out with the serialized message and a message read
     * back still has it.
     */
    private static WmJournalLogger logger = LwqLogger.getLogger(MessageImpl.class);
            
    /**
     * Constructor.
     */
    public MessageImpl()
    {
        // The no-argument form marks the ID as unassigned with -1 and gives the message its own
        // new envelope; createMessage builds messages this way.
        messageId       = -1;
        body            = null;
        envelope        = new EnvelopeImpl();
    }
    
    /**
     * Constructor.
     */
    public MessageImpl(long messageId)
    {
        // This form leaves the envelope null, so getEnvelope returns null until setEnvelope is
        // called.
        this.messageId  = messageId;
        body            = null;
        envelope        = null;
    }

    /**
     * Constructor.
     */
    public MessageImpl(long messageId, EnvelopeImpl envelope, Serializable body)
    {
        this.messageId  = messageId;
        this.body       = body;
        this.envelope   = envelope;
    }

    /**
     * Takes every field from the source through its getters; the envelope cast throws
     * ClassCastException unless the source's envelope is an EnvelopeImpl or null.
     */
    public MessageImpl(Message msg)
    {
        this.messageId              = msg.getMessageId();
        this.priority               = msg.getPriority();
        this.insertionTimestamp     = msg.getInsertionTimestamp();
        this.expiration             = msg.getExpiration();
        this.deliveryCount          = msg.getDeliveryCount();
        this.lastDeliveryTimestamp  = msg.getLastDeliveredTimestamp();
        this.messageOrder           = msg.getMessageOrder();
        this.appMsgId               = msg.getAppMsgId();
        this.body                   = msg.getBody();
        this.envelope               = (EnvelopeImpl)msg.getEnvelope();
    }

    /**
     * Gets unique message ID.  Message ID is unique within the queue.
     * @return Message ID
     */
    public long getMessageId()
    {
        return messageId;
    }

    /**
     * Package-private so that only this package can assign message IDs.
     */
    void setMessageId(long messageId)
    {
        this.messageId = messageId;
    }

    /**
     * Gets message envelope.
     * @return Message envelope
     */
    public Envelope getEnvelope()
    {
        return envelope;
    }

    /**
     * Gets application specific message ID.
     * @return Application specific message ID.
     */
    public String getAppMsgId()
    {
        return appMsgId;
    }

    /**
     * Sets application specific message ID.
     * @param newAppMsgId Application specific message ID.
     */
    public void setAppMsgId(String newAppMsgId)
    {
        this.appMsgId = newAppMsgId;
    }

    /**
     * Gets user data carried by this message
     * @return User data
     */
    public Serializable getBody()
    {
        return body;
    }

    /**
     * Sets user data.
     * @param newBody User data.
     */
    public void setBody(Serializable newBody)
    {
        this.body = newBody;
    }

    /**
     * Gets priority of this message.
     * @return Message priority.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Sets priority of this message.
     * @param newPriority
     * @throws LwqException if the priority value is out of a valid range. (1-9).
     */
    public void setPriority(int newPriority) throws LwqException
    {
        // Accepts 1 through 9 inclusive; on rejection the previous priority is kept, and the error
        // is logged before it is thrown.
        if ((newPriority < 1) || (newPriority > 9))
        {
            LwqException exc = new LwqException("Priority is not in the proper range.");
            logger.warn("Error.Message.InvalidPriority", new Object[0], exc);
            throw exc;
        }
        this.priority = newPriority;
    }

    /**
     * Gets timestamp of when this message will expire.
     * @return Expiration timestamp.
     */
    public Calendar getExpiration()
    {
        return expiration;
    }

    /**
     * Sets expiration timestamp of this message.
     * @param ms Expiration timestamp in milliseconds.  The value represents
     * UTC in milliseconds that can be used as an parameter for
     * {@link java.util.Calendar#getTimeInMillis}.
     */
    public void setExpiration(long ms)
    {
        // ms is used as given; unlike setTimeToLive, this does not depend on the insertion
        // timestamp.
        expiration = new GregorianCalendar();
        expiration.setTimeInMillis(ms);
    }

    /**
     * Sets Time To Live value.  Time to live is added to the insertion time
     * to determine the expiration timestamp.
     * @param ms Time to live value is milliseconds.
     * @throws LwqException if value is invalid
     */
    void setTimeToLive(long ms) throws LwqException
    {
        // Negative values are rejected before the expiration is touched, so a failed call leaves
        // the previous expiration in place.
        if (ms < 0)
        {
            LwqException exc =  new LwqException("Invalid Time To Live value.");
            logger.warn("Error.Message.InvalidTTL", new Object[0], exc);
            throw exc;
        }

        // The insertion timestamp must already be set; if it is null this throws
        // NullPointerException. Example: inserted at 1,000,000 ms with ms = 30,000 gives an
        // expiration of 1,030,000 ms.
        if (ms > 0)
        {
            long newTimeMS = insertionTimestamp.getTimeInMillis() + ms;
            expiration = new GregorianCalendar();
            expiration.setTimeInMillis(newTimeMS);
        }
        else
        {
            // Ms = 0, means do not calculate expiration.
            expiration = null;
        }
    }

    /**
     * Gets timestamp of when the message was inserted into the queue.
     * @return Insertion timestamp.
     */
    public Calendar getInsertionTimestamp()
    {
        return insertionTimestamp;
    }

    /**
     * Sets insertion timestamp of this message.
     * @param ms Insertion timestamp in milliseconds.  The value represents
     * UTC in milliseconds that can be used as an parameter for
     * {@link java.util.Calendar#getTimeInMillis}.
     */
    public void setInsertionTimestamp(long ms)
    {
        // Each setter builds a new Calendar rather than changing the current one, so a Calendar
        // returned earlier by a getter keeps its value.
        insertionTimestamp = new GregorianCalendar();
        insertionTimestamp.setTimeInMillis(ms);
    }

    /**
     * Sets insertion timestamp of this message to now.
     */
    void setInsertionTimestamp()
    {
        // A new GregorianCalendar holds the current time; QueueMode calls this before
        // setTimeToLive so that expiration is measured from the insert.
        insertionTimestamp = new GregorianCalendar();
    }

    /**
     * Gets total number of time this message has been delivered.
     * @return number of time this message has been delivered.
     */
    public int getDeliveryCount()
    {
        return deliveryCount;
    }

    /**
     * Sets total number of time this message has been delivered.
     * @param newCount Total number of time this message has been delivered.
     */
    public void setDeliveryCount(int newCount)
    {
        this.deliveryCount = newCount;
    }

    /**
     * Gets last time this message has been delivered.
     * @return Last delivery timestamp.
     */
    public Calendar getLastDeliveredTimestamp()
    {
        return lastDeliveryTimestamp;
    }

    /**
     * Sets last delivery timestamp.
     * @param ms Delivery timestamp in milliseconds.  The value represents
     * UTC in milliseconds that can be used as an parameter for
     * {@link java.util.Calendar#getTimeInMillis}.
     */
    public void setLastDeliveredTimestamp(long ms)
    {
        lastDeliveryTimestamp = new GregorianCalendar();
        lastDeliveryTimestamp.setTimeInMillis(ms);
    }

    /**
     * Gets order of delivery.
     */
    public long getMessageOrder()
    {
        return messageOrder;
    }

    /**
     * Sets order of delivery.
     */
    public void setMessageOrder(long messageOrder)
    {
        this.messageOrder = messageOrder;
    }

    /**
     * Rebind the message to its envelope.
     * @param env Envelope to bind the message to.
     */
    public void setEnvelope(EnvelopeImpl env)
    {
        this.envelope = env;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Message: ");
        buf.append("\n\t MessageID: ");
        buf.append(messageId);
        buf.append("\n\t Priority: ");
        buf.append(priority);
        buf.append("\n\t Expiration: ");
        buf.append(calendarString(expiration));
        buf.append("\n\t Order: ");
        buf.append(messageOrder);
        buf.append("\n\t InsertionTimestamp: ");
        buf.append(calendarString(insertionTimestamp));
        buf.append("\n\t DeliveryCount: ");
        buf.append(deliveryCount);
        buf.append("\n\t LastDeliveryTimestamp: ");
        buf.append(calendarString(lastDeliveryTimestamp));
        buf.append("\n\t Body:");
        buf.append(String.valueOf(body));
        return buf.toString();
    }

    private String calendarString(Calendar timestamp)
    {
        // Unset timestamps print as NULL instead of being passed to format.
        if (timestamp == null) return "NULL";
        // Argument 1 is reused for each part: month/day/two-digit year, 24-hour
        // hours:minutes:seconds, then three-digit milliseconds.
        return String.format("%1$tD %1$tT.%1$tL", timestamp);
    }
            
}
