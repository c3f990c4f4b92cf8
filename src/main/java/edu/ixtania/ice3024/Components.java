/*
 * Registers a library shown as ice3024ntlc whose tool list holds two add tools, one placing
 * traffic controllers and one placing frequency dividers.
 */
package edu.ixtania.ice3024;

import com.cburch.logisim.tools.AddTool;
import com.cburch.logisim.tools.Library;
import com.cburch.logisim.tools.Tool;

import java.util.Arrays;
import java.util.List;

public class Components extends Library {
  /**
   * Both tools share their class's single static factory.
   */
  private List tools = Arrays.asList(
                    new Tool[] { new AddTool(TrafficLight.factory),
                                 new AddTool(FreqDivider.factory) } );

  public String getName() {
    return Components.class.getName();
  }

  public String getDisplayName() {
    return "ice3024ntlc";
  }

  public List getTools() {
    return tools;
  }
}
