/*
 * Drives the FreqDivider clock through Sim and checks that the state output equals the number of
 * counted clock edges divided by 16, wraps to 0 after 4096 edges and follows the falling-edge
 * trigger when chosen.
 */
package edu.ixtania.ice3024;

import static edu.ixtania.ice3024.FreqDivider.P_CLK;
import static edu.ixtania.ice3024.FreqDivider.P_STATE;
import static org.junit.Assert.assertEquals;

import com.cburch.logisim.data.Value;
import com.cburch.logisim.instance.StdAttr;

import org.junit.Test;

public class FreqDividerTest {
  static int ticks(Sim sim, int n) {
    for (int i = 0; i < n; i++) {
      sim.tick();
    }
    return sim.get(P_STATE).toIntValue();
  }

  @Test
  public void stateIsCountDividedBy16AndWraps() {
    Sim sim = new Sim("FreqDivider", null);
    assertEquals(0, ticks(sim, 15));
    assertEquals(1, ticks(sim, 1));
    // 16 edges so far plus 4080 makes 4096 edges in all, which must bring the state back to 0.
    assertEquals("wraps after 4096 edges", 0, ticks(sim, 4096 - 16));
  }

  @Test
  public void fallingEdgeTrigger() {
    Sim sim = new Sim("FreqDivider", StdAttr.TRIG_FALLING);
    // Leaves 15 counted edges, so the next counted edge is the 16th and moves the state from 0 to
    // 1.
    ticks(sim, 15);
    sim.set(P_CLK, Value.TRUE);
    assertEquals("no step on 0 to 1", 0, sim.get(P_STATE).toIntValue());
    sim.set(P_CLK, Value.FALSE);
    assertEquals("step on 1 to 0", 1, sim.get(P_STATE).toIntValue());
  }
}
