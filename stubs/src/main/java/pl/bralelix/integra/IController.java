// Stand-in for the maker's panel library: what actions need of a panel connection.
package pl.bralelix.integra;

import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.tasks.ToDoTasks;

public interface IController {

    String getName();

    ControlPanel getControlPanel();

    ToDoTasks getTasks();

    void stop(StopReason cause, String message);
}
