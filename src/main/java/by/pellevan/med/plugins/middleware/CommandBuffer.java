/*
 * Collects commands and later runs them in the order they were added, all on the same list, so
 * each command sees the edits made by the ones before it. Applying an empty buffer leaves the list
 * unchanged.
 */
package by.pellevan.med.plugins.middleware;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginLog;

import java.util.ArrayList;
import java.util.List;

public final class CommandBuffer {
    private final ArrayList<Command> _commands = new ArrayList<>();

    public void addCommand(Command command) {
        _commands.add(command);
    }

    public boolean isEmpty() {
        return _commands.isEmpty();
    }

    public void apply(List<LineItem> lineItems, PluginLog log, PluginDeps deps) {
        for (Command command : _commands) {
            command.apply(lineItems, log, deps);
        }
    }
}
