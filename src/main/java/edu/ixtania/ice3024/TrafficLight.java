/*
 * Runs a traffic-signal state machine held in a 4-bit register and drives nine one-bit light
 * outputs plus the register itself. On a triggering clock event, propagate samples the TN, TE,
 * NIGHT, WWm and WEm inputs and picks the next state from the current one; otherwise the state
 * holds. On every call it then writes the state pin and derives all lights from the state alone,
 * so the lights change only when the state changes. Each CircuitState gets its own State, created
 * on first use by getState, and draw lays pins and labels on a 20-unit grid.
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

class TrafficLight extends ManagedComponent {
  public static final ComponentFactory factory = new Factory();

  private static class Factory extends AbstractComponentFactory {
    public String getName() {
      return "TrafficLight";
    }

    public String getDisplayName() {
      return "Traffic Controller";
    }

    public AttributeSet createAttributeSet() {
      return AttributeSets.fixedSet(TrafficLight.ATTRIBUTES,
          new Object[] { StdAttr.TRIGGER });
    }

    public Component createComponent(Location loc, AttributeSet attrs) {
      return new TrafficLight(loc, attrs);
    }

    @Override
    public Bounds getOffsetBounds(AttributeSet attrs) {
      // The box spans (-90,-100) to (0,100) relative to the anchor, which sits at the middle of
      // the right edge. The pin offsets in the constructor and the label offsets in draw assume
      // this 90 by 200 box.
      return Bounds.create(-CHIP_WIDTH, -100, CHIP_WIDTH, CHIP_DEPTH);
    }
  }

  private static final Attribute[] ATTRIBUTES = { StdAttr.TRIGGER, };

  static final BitWidth WIDTH4 = BitWidth.create(4);
  static final BitWidth WIDTH3 = BitWidth.create(3);

  static final int CHIP_WIDTH = 90;
  static final int CHIP_DEPTH = 200;

  private MyListener myListener = new MyListener();

  /**
   * Ends 0 to 5 are inputs on the left edge and 6 to 14 are lights on the right edge. End 15, the
   * state bus, is placed back on the left edge.
   */
  static final int P_CLK = 0;
  static final int P_TN = 1;
  static final int P_TE = 2;
  static final int P_NIGHT = 3;
  static final int P_WWm = 4;
  static final int P_WEm = 5;
  static final int P_WLeft = 6;
  static final int P_WGreen = 7;
  static final int P_WRed = 8;
  static final int P_NLeft = 9;
  static final int P_NRed = 10;
  static final int P_EGreen = 11;
  static final int P_ERed = 12;
  static final int P_RS_W = 13;
  static final int P_RS_E = 14;
  static final int P_STATE = 15;
  static final int NUM_PINS = 16;

  static final Value zero = Value.createKnown(WIDTH4, 0);

  /**
   * Controller memory for one circuit state: the last clock value and the state R that the
   * transition switch in propagate reads and replaces.
   */
  private class State implements ComponentState, Cloneable {
    // R represents the current state of the controller.

    public Value lastClock = null;
    public Value R = zero;

    public State() {
      R = zero;
      reset(zero);
    }

    public void reset(Value reset) {
      R = reset;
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
     * Same trigger rules as the divider: the null starting lastClock means the first call is never
     * an edge, and the level modes fire on every call while the level holds.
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

  private TrafficLight(Location loc, AttributeSet attrs) {
    super(loc, attrs, NUM_PINS);

    // -200/2 + 30 = -70 relative to the anchor, which is 30 below the box top. The inputs follow
    // 20 apart, matching the label rows in draw.
    setEnd(P_CLK, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 + 30),
        BitWidth.ONE, EndData.INPUT_ONLY);
    setEnd(P_TN, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 + 50),
        BitWidth.ONE, EndData.INPUT_ONLY);
    setEnd(P_TE, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 + 70),
        BitWidth.ONE, EndData.INPUT_ONLY);
    setEnd(P_NIGHT, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 + 90),
        BitWidth.ONE, EndData.INPUT_ONLY);
    setEnd(P_WWm, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 + 110),
        BitWidth.ONE, EndData.INPUT_ONLY);
    setEnd(P_WEm, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 + 130),
        BitWidth.ONE, EndData.INPUT_ONLY);

    // The lights use the same 20-unit rows down the right edge, from top + 30 for W_Left to top +
    // 190 for RS_E.
    setEnd(P_WLeft, loc.translate(0, -CHIP_DEPTH / 2 + 30), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_WGreen, loc.translate(0, -CHIP_DEPTH / 2 + 50), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_WRed, loc.translate(0, -CHIP_DEPTH / 2 + 70), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_NLeft, loc.translate(0, -CHIP_DEPTH / 2 + 90), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_NRed, loc.translate(0, -CHIP_DEPTH / 2 + 110), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_EGreen, loc.translate(0, -CHIP_DEPTH / 2 + 130), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_ERed, loc.translate(0, -CHIP_DEPTH / 2 + 150), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_RS_W, loc.translate(0, -CHIP_DEPTH / 2 + 170), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    setEnd(P_RS_E, loc.translate(0, -CHIP_DEPTH / 2 + 190), BitWidth.ONE,
        EndData.OUTPUT_ONLY);
    // The state bus sits on the left edge at top + 170, below the last input at top + 130.
    setEnd(P_STATE, loc.translate(-CHIP_WIDTH, -CHIP_DEPTH / 2 + 170),
        WIDTH4, EndData.OUTPUT_ONLY);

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

  @Override
  public void propagate(CircuitState state) {
    TrafficLight.State myState = getState(state);

    // get clock
    Value clock = val(state, P_CLK);
    Object trigger = getAttributeSet().getValue(StdAttr.TRIGGER);
    // updateClock runs on every call so that lastClock follows the wire; the state advances only
    // when it reports a trigger.
    if (myState.updateClock(clock, trigger)) {

      //Update state
      int current = myState.R.toIntValue();
      // next starts at 0, so a state with no case below, such as 5, 6 or 8 to 15, moves to 0 on
      // the next trigger.
      int next = 0;
      
      // Inputs are read only on a trigger. Each test compares with Value.TRUE, so a low, unknown
      // or error input acts as false.
      Value TN = val(state, P_TN);
      Value TE = val(state, P_TE);
      Value NIGHT = val(state, P_NIGHT);
      Value WWm = val(state, P_WWm);
      Value WEm = val(state, P_WEm);
      
      switch(current){
        // From 0 at night, WWm goes to 3, else WEm goes to 2, else the state stays; WWm wins if
        // both are set. By day, TE goes to 4, whose lights match state 0, so green lasts one extra
        // clock; otherwise it goes to 1.
        case 0:
          if (NIGHT == Value.TRUE){
            if (WWm == Value.TRUE){
              next = 3;
            }else if (WEm == Value.TRUE){
              next = 2;
            }else{
              next = 0;
            }
          } else{
            if (TE == Value.TRUE){
              next = 4;
            }else{
              next = 1;
            }
          }
          break;
        // With TE and TN low, the day cycle is 0, 1, 2, 3, 0, one clock each.
        case 1:
          next = 2;
          break;
        // At night only WWm moves on to 3 and anything else returns to 0; by day 2 always moves to
        // 3.
        case 2:
          if (NIGHT == Value.TRUE){
            if (WWm == Value.TRUE){
              next = 3;
            }else{
              next = 0;
            }
          } else{
            next = 3;
          }
          break;
        // At night WEm returns to 2, else 0. By day TN inserts state 7, which shows the lights of
        // state 3 without RS_W, before returning to 0.
        case 3:
          if (NIGHT == Value.TRUE){
            if (WEm == Value.TRUE){
              next = 2;
            }else{
              next = 0;
            }
          }else{
            if (TN == Value.TRUE){
              next = 7;
            }else{
              next = 0;
            }
          }
          break;
        case 4:
          next = 1;
          break;
        case 7:
          next = 0;
          break;
        default:
          break;
      }

      // next is always one of 0, 1, 2, 3, 4 or 7 here, so it fits the 4-bit width.
      myState.R = Value.createKnown(WIDTH4, next);
    }

    // Written on every call with delay 9, so the held state is driven even without a trigger.
    state.setValue(loc(P_STATE), myState.R, this, 9);

    // Every light starts FALSE, so a state with no case below drives all nine lights low.
    Value W_Left = Value.FALSE;
    Value W_Green = Value.FALSE;
    Value W_Red = Value.FALSE;
    Value N_Left = Value.FALSE;
    Value N_Red = Value.FALSE;
    Value E_Green = Value.FALSE;
    Value E_Red = Value.FALSE;
    Value RS_W = Value.FALSE;
    Value RS_E = Value.FALSE;

    // Light outputs for the current state
    switch(myState.R.toIntValue()){
      // States 0 and 4: west and east green, north red.
      case 0:
      case 4:
        W_Green = Value.TRUE;
        N_Red = Value.TRUE;
        E_Green = Value.TRUE;
        break;
      // State 1: west green with its left arrow, north and east red.
      case 1:
        W_Left = Value.TRUE;
        W_Green = Value.TRUE;
        N_Red = Value.TRUE;
        E_Red = Value.TRUE;
        break;
      // State 2: west shows only its left arrow, north and east are red, and RS_E is set.
      case 2:
        W_Left = Value.TRUE;
        N_Red = Value.TRUE;
        E_Red = Value.TRUE;
        RS_E = Value.TRUE;
        break;
      // State 3: north left arrow, west and east red, RS_W set.
      case 3:
        N_Left = Value.TRUE;
        E_Red = Value.TRUE;
        W_Red = Value.TRUE;
        RS_W = Value.TRUE;
        break;
      case 7:
        N_Left = Value.TRUE;
        E_Red = Value.TRUE;
        W_Red = Value.TRUE;
        break;
      default:
        break;
    }
      
    // All nine lights are rewritten on every call from the current state.
    state.setValue(loc(P_WLeft), W_Left, this, 9);
    state.setValue(loc(P_WGreen), W_Green, this, 9);
    state.setValue(loc(P_WRed), W_Red, this, 9);
    state.setValue(loc(P_NLeft), N_Left, this, 9);
    state.setValue(loc(P_NRed), N_Red, this, 9);
    state.setValue(loc(P_EGreen), E_Green, this, 9);
    state.setValue(loc(P_ERed), E_Red, this, 9);
    state.setValue(loc(P_RS_W), RS_W, this, 9);
    state.setValue(loc(P_RS_E), RS_E, this, 9);
    
  }

  private TrafficLight.State getState(CircuitState state) {
    TrafficLight.State ret = (TrafficLight.State) state.getData(this);
    // The first call for a CircuitState stores a fresh State with value 0 there.
    if (ret == null) {
      ret = new TrafficLight.State();
      state.setData(this, ret);
    }
    return ret;
  }

  public void draw(ComponentDrawContext context) {
    context.drawRectangle(this, "TrafficControl");
    context.drawClock(this, P_CLK, Direction.EAST);
    context.drawPin(this, P_TN);
    context.drawPin(this, P_TE);
    context.drawPin(this, P_NIGHT);
    context.drawPin(this, P_WWm);
    context.drawPin(this, P_WEm);
    context.drawPin(this, P_WLeft);
    context.drawPin(this, P_WGreen);
    context.drawPin(this, P_WRed);
    context.drawPin(this, P_NLeft);
    context.drawPin(this, P_NRed);
    context.drawPin(this, P_EGreen);
    context.drawPin(this, P_ERed);
    context.drawPin(this, P_RS_W);
    context.drawPin(this, P_RS_E);
    context.drawPin(this, P_STATE);

    // Labels follow the pin rows, in a 9-point font: inputs left-aligned 4 in from the left edge,
    // lights right-aligned 4 in from the right edge.
    Graphics g = context.getGraphics();
    Bounds bds = getBounds();
    Font font = g.getFont();
    font = font.deriveFont(9.0f);
    int left = bds.getX();
    int right = left + CHIP_WIDTH;
    int top = bds.getY();
    GraphicsUtil.drawText(g, font, "CLK", left + 4, top + 30, GraphicsUtil.H_LEFT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "TN", left + 4, top + 50, GraphicsUtil.H_LEFT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "TE", left + 4, top + 70, GraphicsUtil.H_LEFT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "NIGHT", left + 4, top + 90, GraphicsUtil.H_LEFT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "WWm", left + 4, top + 110, GraphicsUtil.H_LEFT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "WEm", left + 4, top + 130, GraphicsUtil.H_LEFT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "W_Left", right-4, top + 30, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "W_Green", right-4, top + 50, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "W_Red", right-4, top + 70, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "N_Left", right-4, top + 90, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "N_Red", right-4, top + 110, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "E_Green", right-4, top + 130, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "E_Red", right-4, top + 150, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "RS_W", right-4, top + 170, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
    GraphicsUtil.drawText(g, font, "RS_E", right-4, top + 190, GraphicsUtil.H_RIGHT, GraphicsUtil.V_CENTER);
  }

  private class PokeCaret extends AbstractCaret {
    CircuitState circuitState;
    int idx;

    PokeCaret(CircuitState circuitState) {
      this.circuitState = circuitState;
      idx = 0;
      this.setBounds(TrafficLight.this.getBounds());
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
    /**
     * Each poke gets a new caret that covers the component's bounds and keeps the poked circuit
     * state.
     */
    public Caret getPokeCaret(ComponentUserEvent e) {
      return new PokeCaret(e.getCircuitState());
    }
  }
}
