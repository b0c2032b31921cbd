/*
 * Immutable snapshot of available and total space for external and internal storage.
 */
package com.syrelio.budka.taxitv.models;

public class DeviceStorageStats {

  public final long externalMemoryAvailable;
  public final long externalMemoryTotal;
  public final long internalMemoryAvailable;
  public final long internalMemoryTotal;

  /**
   * Arguments come in the order external available, external total, internal available, internal
   * total; all four are long, so swapping any two still compiles.
   */
  public DeviceStorageStats(long eam, long emt, long iam, long imt) {
    externalMemoryAvailable = eam;
    externalMemoryTotal = emt;
    internalMemoryAvailable = iam;
    internalMemoryTotal = imt;
  }
}
