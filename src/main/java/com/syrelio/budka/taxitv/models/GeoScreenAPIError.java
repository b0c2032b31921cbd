/*
 * API error value made of a Code and an optional message; isAPIBlocked sorts the codes into
 * blocking and non-blocking.
 */
package com.syrelio.budka.taxitv.models;

public class GeoScreenAPIError {

  public enum Code {
    UnknownError,
    AccessTokenNotFound,
    AccessTokenAlreadyUsed,
    PaymentIsRequired,
    GeoStreamForbidden,
    DeviceNotSupported,
    NonRootDeviceForbidden,
    AppTooOld,
    ForceLogout;
  }

  public final Code code;
  public final String message;

  /**
   * Creates an UnknownError with a null message.
   */
  public static GeoScreenAPIError Unknown() {
    return new GeoScreenAPIError(Code.UnknownError, null);
  }

  public GeoScreenAPIError(Code code, String message) {
    this.code = code;
    this.message = message;
  }

  /**
   * Only these four codes block; GeoStreamForbidden, DeviceNotSupported, NonRootDeviceForbidden,
   * AppTooOld and UnknownError do not.
   */
  public boolean isAPIBlocked() {
    return code == Code.AccessTokenNotFound ||
            code == Code.AccessTokenAlreadyUsed ||
            code == Code.PaymentIsRequired ||
            code == Code.ForceLogout;
  }
}
