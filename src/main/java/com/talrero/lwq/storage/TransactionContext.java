package com.talrero.lwq.storage;

/**
 * TransactionContext is  transparently managing the state of a transaction. It is used by the application to communicate with the 
 * provider that an operation is part of a transaction or needs to be performed outside a transaction.
 * 
 *
 */
public interface TransactionContext
{
  /** Type of acknowledgement */
  public static enum AcknowledgementType {Auto, Explicit, Transactional}
	
  /** Get the id for the context */
  long getId();
  
  /** 
   * Set the insert immediate mode. If this mode is set, the provider  optimizes for memory and writes out to the storage medium right away.
   */ 
  public void setInsertImmediateMode(boolean mode);
  
  /** 
   * Get the insert immediate mode. If this mode is set, the provider optimizes for memory and writes out to the storage medium right away.
   */  
  public boolean isInsertImmediate();
  
  /** 
   * Set the remove immediate mode. If this mode is set, the provider optimizes for memory and removes from  the storage medium right away.
   *  
   */ 
  public void setRemoveImmediateMode(boolean mode);
  
  /** 
   * Get the remove immediate mode. If this mode is set, the provider  optimizes for memory and removes from storage medium right away.
   */  
  public boolean isRemoveImmediate();
  
  
  /**
   * Set the acknowledgement mode.
   */
  public void setAcknowldegementType(AcknowledgementType ackType);
  
  /**
   * Get the acknowledgement mode.
   */
  public AcknowledgementType getAcknowledgementType();
  
  /**
   * Close the transaction.
   */
  public void close();
  
  /**
   * If the transaction is to be used from multiple threads, the storage mgr must have some sort of locking mechanism.
   * So we always ask it for a new transaction context when perform a transaction operation.
   */
  public TransactionContext newCopy();
  
}
