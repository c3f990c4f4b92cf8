package edu.ixtania.ice3024;

import com.cburch.logisim.circuit.Circuit;
import com.cburch.logisim.circuit.CircuitMutation;
import com.cburch.logisim.circuit.CircuitState;
import com.cburch.logisim.comp.Component;
import com.cburch.logisim.comp.ComponentFactory;
import com.cburch.logisim.comp.EndData;
import com.cburch.logisim.data.AttributeOption;
import com.cburch.logisim.data.AttributeSet;
import com.cburch.logisim.data.Location;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.file.Loader;
import com.cburch.logisim.file.LogisimFile;
import com.cburch.logisim.instance.StdAttr;
import com.cburch.logisim.proj.Project;
import com.cburch.logisim.std.wiring.Pin;
import com.cburch.logisim.tools.AddTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: one component from the library, found by tool name as saved circuits find it, with
 * a pin on each of its ends, in a circuit simulated as Logisim does. Its clock input starts low.
 */
class Sim {
  private final Component comp;
  private final List<Component> pins = new ArrayList<Component>();
  private final CircuitState state;

  Sim(String toolName, AttributeOption trigger) {
    // The cast throws ClassCastException if the name is not a tool that adds a component.
    ComponentFactory factory = ((AddTool) new Components().getTool(toolName)).getFactory();
    AttributeSet attrs = factory.createAttributeSet();
    if (trigger != null) {
      attrs.setValue(StdAttr.TRIGGER, trigger);
    }
    comp = factory.createComponent(Location.create(200, 200), attrs);
    Circuit circuit = new Circuit("main");
    CircuitMutation mutation = new CircuitMutation(circuit);
    mutation.add(comp);
    // Pins are added in end order, so an index into pins is the end number that set and get take.
    for (EndData end : comp.getEnds()) {
      AttributeSet pinAttrs = Pin.FACTORY.createAttributeSet();
      pinAttrs.setValue(StdAttr.WIDTH, end.getWidth());
      // Output ends get output pins, and input ends get input pins for set to drive.
      pinAttrs.setValue(Pin.ATTR_TYPE, end.isOutput());
      Component pin = Pin.FACTORY.createComponent(end.getLocation(), pinAttrs);
      pins.add(pin);
      mutation.add(pin);
    }
    // The circuit must be built before a CircuitState is made over it.
    mutation.execute();
    LogisimFile file = LogisimFile.createNew(new Loader(null));
    file.addCircuit(circuit);
    state = new CircuitState(new Project(file), circuit);
    set(0, Value.FALSE);
  }

  /** Drives the input pin on end {@code end} and lets the circuit settle. */
  void set(int end, Value value) {
    Pin.FACTORY.setValue(state.getInstanceState(pins.get(end)), value);
    // Setting the pin value alone does not schedule it, so the pin is invalidated for the
    // propagator to pick up the change.
    state.getInstanceState(pins.get(end)).fireInvalidated();
    // Propagates until the circuit settles, so get right after set sees the new outputs.
    state.getPropagator().propagate();
  }

  /** One clock cycle on end 0: high, then low. */
  void tick() {
    set(0, Value.TRUE);
    set(0, Value.FALSE);
  }

  Value get(int end) {
    // This reads the value at the end's location, so it works for input and output ends alike.
    return state.getValue(comp.getEnd(end).getLocation());
  }
}
