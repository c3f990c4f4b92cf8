/*
 * Counts triggering clock events in a 12-bit register and drives the register's upper eight bits
 * on an 8-bit output pin. The static factory creates instances and supplies an attribute set whose
 * only attribute is the trigger mode. On each propagate call the divider fetches its counter from
 * the circuit state, creating it on first use, and asks updateClock whether this clock value
 * counts. If it counts, the divider increments the register. Either way, it then rewrites the
 * output. getFeature hands the poke tool a listener that builds a caret for the current circuit
 * state.
 */
package edu.ixtania.ice3024;

import com.cburch.logisim.circuit.CircuitState;
import com.cburch.logisim.comp.AbstractComponentFactory;
import com.cburch.logisim.comp.Component;
import com.cburch.logisim.comp.ComponentDrawContext;
import com.cburch.logisim.comp.ComponentFactory;
import com.cburch.logisim.comp.ComponentState;
import com.cburch.logisim.comp.ComponentUserEvent;
import com.cburch.logisim.comp.EndData;
import com.cburch.logisim.comp.ManagedComponent;
import com.cburch.logisim.data.Attribute;
import com.cburch.logisim.data.AttributeEvent;
import com.cburch.logisim.data.AttributeListener;
import com.cburch.logisim.data.AttributeSet;
import com.cburch.logisim.data.AttributeSets;
import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Bounds;
import com.cburch.logisim.data.Direction;
import com.cburch.logisim.data.Location;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.instance.StdAttr;
import com.cburch.logisim.tools.AbstractCaret;
import com.cburch.logisim.tools.Caret;
import com.cburch.logisim.tools.Pokable;
import com.cburch.logisim.util.GraphicsUtil;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

class FreqDivider extends ManagedComponent {
  public static final ComponentFactory factory = new Factory();

  private static class Factory extends AbstractComponentFactory {
    public String getName() {
      return "FreqDivider";
    }

    public String getDisplayName() {
      return "Freq Divider";
    }

    public AttributeSet createAttributeSet() {
      return AttributeSets.fixedSet(FreqDivider.ATTRIBUTES,
          new Object[] { StdAttr.TRIGGER });
    }

    public Component createComponent(Location loc, AttributeSet attrs) {
      return new FreqDivider(loc, attrs);
    }

    @Override
    public Bounds getOffsetBounds(AttributeSet attrs) {
      // The box spans (-90,-20) to (0,20) relative to the anchor, which therefore sits at the
      // middle of the right edge.
      return Bounds.create(-CHIP_WIDTH, -20, CHIP_WIDTH, CHIP_DEPTH);
    }
  }

  private static final Attribute[] ATTRIBUTES = { StdAttr.TRIGGER, };

  static final BitWidth WIDTH12 = BitWidth.create(12);
  static final BitWidth WIDTH8 = BitWidth.create(8);

  static final int CHIP_WIDTH = 90;
  static final int CHIP_DEPTH = 40;

  private MyListener myListener = new MyListener();

  static final int P_CLK = 0;
  static final int P_STATE = 1;
  static final int NUM_PINS = 3;

  static final Value zero = Value.createKnown(WIDTH12, 0);
  static final Value zero8 = Value.createKnown(WIDTH8, 0);

  /**
   * Counter memory for one circuit state: the last clock value, the count R, and R8, which
   * propagate keeps equal to R shifted right by four.
   */
  private class State implements ComponentState, Cloneable {
    // R represents the values stored in the divider.

    public Value lastClock = null;
    public Value R = zero;
    public Value R8 = zero8;

    public State() {
      R = zero;
      reset(zero);

      R8 = zero8;
      reset8(zero8);
    }

    public void reset(Value reset) {
      R = reset;
    }

    public void reset8(Value reset8) {
        R8 = reset8;
    }

    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

    /**
     * Stores value as the new last clock and reports whether this call counts. Because lastClock
     * starts null, the first call is never an edge. The level modes test only the current value,
     * so they count on every call while the level holds.
     */
    public boolean updateClock(Value value, Object trigger) {
      Value previousClock = lastClock;
      lastClock = value;
      if (trigger == null || trigger == StdAttr.TRIG_RISING) {
        return (previousClock == Value.FALSE && value == Value.TRUE);
      } else if (trigger == StdAttr.TRIG_FALLING) {
        return (previousClock == Value.TRUE && value == Value.FALSE);
      } else if (trigger == StdAttr.TRIG_HIGH) {
        return (value == Value.TRUE);
      } else if (trigger == StdAttr.TRIG_LOW) {
        return (value == Value.FALSE);
      } else {
        // this would be an invalid trigger, so this should never occur.
        return (previousClock == Value.FALSE && value == Value.TRUE);
      }
    }
  }

  private FreqDivider(Location loc, AttributeSet attrs) {
    super(loc, attrs, NUM_PINS);
      
    // -40/2 - 10 + 40 = 10, so both ends sit 10 below the anchor. That is 30 below the box top,
    // the height of the labels in draw: clock on the left edge, output on the right.
    setEnd(P_CLK, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 - 10 + 40),
        BitWidth.ONE, EndData.INPUT_ONLY);
    setEnd(P_STATE, loc.translate(0, -CHIP_DEPTH / 2 - 10 + 40),
        WIDTH8, EndData.OUTPUT_ONLY);

    attrs.addAttributeListener(myListener);
  }

  @Override
  public Object getFeature(Object key) {
    // Answering Pokable with myListener lets the poke tool obtain a PokeCaret.
    return key == Pokable.class ? myListener : super.getFeature(key);
  }

  public ComponentFactory getFactory() {
    return factory;
  }

  Location loc(int pinIndex) {
    return getEndLocation(pinIndex);
  }

  Value val(CircuitState state, int pinIndex) {
    return state.getValue(loc(pinIndex));
  }

  int addr(CircuitState state, int pinIndex) {
    return val(state, pinIndex).toIntValue();
  }

  // 12-bit counter; the output is the upper 8 bits (count[11:4]).
  @Override
  public void propagate(CircuitState state) {
    // The counter lives in the CircuitState, not the component, so each simulation state counts on
    // its own.
    FreqDivider.State myState = getState(state);

    // get clock
    Value clock = val(state, P_CLK);
    Object trigger = getAttributeSet().getValue(StdAttr.TRIGGER);
    // updateClock must run on every call, not only on edges, so that lastClock follows the wire.
    if (myState.updateClock(clock, trigger)) {

      //Plus one
      int value = myState.R.toIntValue();
      value = value + 1;
      
      // The output is count bits 11 to 4. For example, going from 47 to 48 gives 48 >>> 4 = 3, so
      // the output rises once per 16 counted clocks.
      int value8 = value>>>4;
   
      myState.R = Value.createKnown(WIDTH12, value);
      myState.R8 = Value.createKnown(WIDTH8, value8);
      
    }

    // Written on every call with delay 9, so the held R8 is driven even when nothing was counted.
    state.setValue(loc(P_STATE), myState.R8, this, 9);
  }

  private FreqDivider.State getState(CircuitState state) {
    FreqDivider.State ret = (FreqDivider.State) state.getData(this);
    // The first call for a given CircuitState stores a zeroed State there for later calls.
    if (ret == null) {
      ret = new FreqDivider.State();
      state.setData(this, ret);
    }
    return ret;
  }

  public void draw(ComponentDrawContext context) {
    context.drawRectangle(this, "FreqDivider");
    context.drawClock(this, P_CLK, Direction.EAST);
    context.drawPin(this, P_STATE);
    

    Graphics g = context.getGraphics();
    Bounds bds = getBounds();
    Font font = g.getFont();
    font = font.deriveFont(9.0f);
    int left = bds.getX();
    int right = left + CHIP_WIDTH;
    int top = bds.getY();
    // Both labels sit at top + 30, level with the pins, 4 in from their edges, in a 9-point copy
    // of the current font.
    GraphicsUtil.drawText(g, font, "CLK", left + 4, top + 30, GraphicsUtil.H_LEFT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "STATE", right-4, top + 30, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
  }

  private class PokeCaret extends AbstractCaret {
    CircuitState circuitState;
    int idx;

    PokeCaret(CircuitState circuitState) {
      this.circuitState = circuitState;
      idx = 0;
      this.setBounds(FreqDivider.this.getBounds());
    }

    public void draw(Graphics g) { }
    public void keyTyped(KeyEvent e) { }
    public void stopEditing() { }
    public void cancelEditing() { }
    public void mousePressed(MouseEvent e) { }
    public void mouseDragged(MouseEvent e) { }
    public void mouseReleased(MouseEvent e) { }
    public void keyPressed(KeyEvent e) { }
  }

  private class MyListener implements AttributeListener, Pokable {
    public void attributeListChanged(AttributeEvent e) { }
    public void attributeValueChanged(AttributeEvent e) { }
    public Caret getPokeCaret(ComponentUserEvent e) {
      return new PokeCaret(e.getCircuitState());
    }
  }
}
