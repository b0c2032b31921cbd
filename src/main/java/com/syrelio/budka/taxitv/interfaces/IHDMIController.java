/*
 * Contract for HDMI state monitoring and CEC control. Monitoring is started and stopped
 * explicitly, state changes go to the listener set with setHDMIStateListener, and CEC flags are
 * applied through updateCECSettings.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.google.gson.JsonObject;

public interface IHDMIController {

  enum HDMICECCommand {
    TurnOn;

    @Override
    public String toString() {
      // A constant added later without its own branch here would print as "Unknown".
      if (this == HDMICECCommand.TurnOn) {
        return "TurnOn";
      }
      return "Unknown";
    }
  }

  void startHDMIStateMonitoring();

  void stopHDMIStateMonitoring();

  boolean isHDMIOn();

  void turnOnTV();

  JsonObject resetBuffersStats();

  interface HDMIStateListener {
    void onStateChanged(boolean on);
  }

  void setHDMIStateListener(HDMIStateListener listener);

  class CECSettings {
    public boolean cecOn;
    public boolean oneTouchPlayOn;
  }

  void updateCECSettings(CECSettings settings);
}
