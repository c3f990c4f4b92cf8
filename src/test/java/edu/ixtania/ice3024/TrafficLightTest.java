/*
 * Builds a TrafficLight in Sim, sets its input pins, clocks it and compares the state code and the
 * nine light outputs after each step. The tests cover the day cycle 0, 1, 2, 3, 0 and its detours
 * through 4 and 7 under TE and TN. They also cover the night moves among 0, 2 and 3 chosen by WWm
 * and WEm, and the falling-edge trigger.
 */
package edu.ixtania.ice3024;

import static edu.ixtania.ice3024.TrafficLight.*;
import static org.junit.Assert.assertEquals;

import com.cburch.logisim.data.Value;
import com.cburch.logisim.instance.StdAttr;

import org.junit.Test;

public class TrafficLightTest {
  // Lights in pin order W_Left, W_Green, W_Red, N_Left, N_Red, E_Green, E_Red, RS_W, RS_E.
  static final String LIGHTS_0 = "010011000";
  static final String LIGHTS_1 = "110010100";
  static final String LIGHTS_2 = "100010101";
  static final String LIGHTS_3 = "001100110";
  static final String LIGHTS_7 = "001100100";

  /**
   * Reads the pins from P_WLeft to P_RS_E in order into a string, writing '?' for any value other
   * than TRUE or FALSE, so a floating or error light fails the comparison.
   */
  static void assertState(Sim sim, int code, String lights) {
    StringBuilder seen = new StringBuilder();
    for (int p = P_WLeft; p <= P_RS_E; p++) {
      seen.append(sim.get(p) == Value.TRUE ? '1' : sim.get(p) == Value.FALSE ? '0' : '?');
    }
    assertEquals("STATE", code, sim.get(P_STATE).toIntValue());
    assertEquals("lights in state " + code, lights, seen.toString());
  }

  @Test
  public void dayCycleWithInputsLow() {
    Sim sim = new Sim("TrafficLight", null);
    // Drives every input from P_TN to P_WEm low so the state goes around 0, 1, 2, 3 with no
    // branch.
    for (int p = P_TN; p <= P_WEm; p++) {
      sim.set(p, Value.FALSE);
    }
    assertState(sim, 0, LIGHTS_0);
    sim.tick();
    assertState(sim, 1, LIGHTS_1);
    sim.tick();
    assertState(sim, 2, LIGHTS_2);
    sim.tick();
    assertState(sim, 3, LIGHTS_3);
    sim.tick();
    assertState(sim, 0, LIGHTS_0);
  }

  @Test
  public void dayBranchesThroughFourAndSeven() {
    Sim sim = new Sim("TrafficLight", null);
    sim.set(P_TE, Value.TRUE);
    sim.tick();
    // With TE high, 0 moves to 4, which shows the same lights as state 0.
    assertState(sim, 4, LIGHTS_0);
    sim.tick();
    assertState(sim, 1, LIGHTS_1);
    sim.set(P_TE, Value.FALSE);
    sim.set(P_TN, Value.TRUE);
    sim.tick();
    sim.tick();
    assertState(sim, 3, LIGHTS_3);
    sim.tick();
    // With TN high, 3 moves to 7; LIGHTS_7 differs from LIGHTS_3 only in the eighth place, so RS_W
    // turns off.
    assertState(sim, 7, LIGHTS_7);
    sim.tick();
    assertState(sim, 0, LIGHTS_0);
  }

  @Test
  public void nightBranchesOnWWmAndWEm() {
    Sim sim = new Sim("TrafficLight", null);
    sim.set(P_NIGHT, Value.TRUE);
    sim.set(P_WWm, Value.FALSE);
    sim.set(P_WEm, Value.FALSE);
    sim.tick();
    assertEquals("0 stays without WWm or WEm", 0, sim.get(P_STATE).toIntValue());
    // WWm is left unknown rather than low, and 0 still goes to 2 as with WEm alone, so an unknown
    // WWm does not act as high.
    sim.set(P_WWm, Value.UNKNOWN);
    sim.set(P_WEm, Value.TRUE);
    sim.tick();
    assertEquals("WEm alone takes 0 to 2", 2, sim.get(P_STATE).toIntValue());
    sim.tick();
    assertEquals("2 without WWm goes to 0", 0, sim.get(P_STATE).toIntValue());
    sim.set(P_WWm, Value.TRUE);
    sim.tick();
    assertEquals("WWm wins over WEm from 0", 3, sim.get(P_STATE).toIntValue());
    sim.tick();
    assertEquals("3 with WEm goes to 2", 2, sim.get(P_STATE).toIntValue());
    sim.tick();
    assertEquals("2 with WWm goes to 3", 3, sim.get(P_STATE).toIntValue());
    sim.set(P_WEm, Value.FALSE);
    sim.tick();
    assertEquals("3 without WEm goes to 0", 0, sim.get(P_STATE).toIntValue());
  }

  @Test
  public void fallingEdgeTrigger() {
    Sim sim = new Sim("TrafficLight", StdAttr.TRIG_FALLING);
    // Sim starts the clock low, so this is a rising edge and the state must stay at 0.
    sim.set(P_CLK, Value.TRUE);
    assertEquals("no step on 0 to 1", 0, sim.get(P_STATE).toIntValue());
    sim.set(P_CLK, Value.FALSE);
    assertEquals("step on 1 to 0", 1, sim.get(P_STATE).toIntValue());
  }
}
