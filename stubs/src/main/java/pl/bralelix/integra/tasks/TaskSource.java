// Stand-in for the maker's panel library: whoever puts a task in the queue.
package pl.bralelix.integra.tasks;

public interface TaskSource {
}
