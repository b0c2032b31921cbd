/*
 * Time source contract offering system, server and validated current time, plus a time zone
 * setting and date formatting.
 */
package com.syrelio.budka.taxitv.interfaces;

import java.util.Date;

public interface ITimeProvider {

  void setTimeZone(String name);

  void setServerTime(long serverTime);

  Date validCurrentTime();

  Date serverCurrentTime();

  Date systemCurrentTime();

  String formatDate(Date date, String format);
}
